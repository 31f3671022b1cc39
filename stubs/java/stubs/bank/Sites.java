package stubs.bank;

/** The bank stand-in's sites, one a bank. */
public class Sites {

	public static Site[] all(Account account) {
		return new Site[] { new N26Site(account), new MercedesBenzBankSite(account) };
	}
}
