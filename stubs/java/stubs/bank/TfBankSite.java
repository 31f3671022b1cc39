// Stand-in for TF Bank's online banking (meine.tfbank.de): signed in from the start address on, balance overview and the transaction overview by month.
package stubs.bank;

/**
 * TF Bank's code reads the same markup as onvista's (see {@link OnvistaSite}): /login leads signed in
 * to /uebersicht, menu "Konto" → "Transaktionsübersicht", month select, rows td date, amount, text.
 * The scraper negates rows whose text holds "Sofortgeld", so those show the amount unsigned.
 */
public class TfBankSite extends OnvistaSite {

	public TfBankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "meine.tfbank.de" };
	}

	protected String amount(Account.Tx tx) {
		return de(tx.purpose.contains("Sofortgeld") ? -tx.amount : tx.amount);
	}
}
