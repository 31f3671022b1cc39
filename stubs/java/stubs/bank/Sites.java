package stubs.bank;

/** The bank stand-in's sites, one a bank. */
public class Sites {

	public static Site[] all(Account account) {
		return new Site[] { new N26Site(account), new MercedesBenzBankSite(account), new FidorSite(account), new WeltSparenSite(account), new IngSite(account), new OpenbankSite(account), new SantanderSite(account), new LeasePlanSite(account), new BankOfScotlandSite(account), new AkbankSite(account), new CreditEuropeSite(account), new LbbSite(account), new BarclaysKkSite(account), new BarclaysTgSite(account) };
	}
}
