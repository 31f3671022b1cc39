package stubs.bank;

/** The bank stand-in's sites, one a bank. */
public class Sites {

	public static Site[] all(Account account) {
		return new Site[] {
				new N26Site(account), new MercedesBenzBankSite(account), new FidorSite(account), new WeltSparenSite(account),
				new IngSite(account), new OpenbankSite(account), new SantanderSite(account), new LeasePlanSite(account),
				new BankOfScotlandSite(account), new PsaDirektbankSite(account), new AkbankSite(account),
				new CreditEuropeSite(account), new LbbSite(account), new BarclaysKkSite(account), new BarclaysTgSite(account),
				new PayPalSite(account), new PayPalApiSite(account), new ConsorsFinanzSite(account), new HanseaticSite(account),
				new OnvistaSite(account), new TfBankSite(account), new IkanoSite(account), new MilesAndMoreSite(account),
				new DabSite(account), new VwfsSite(account), new AdvanziaKkSite(account), new PostbankSite(account),
				new AdvanziaTgSite(account), new AmexSite(account), new RaboDirectSite(account), new BwBankSite(account),
				new MoneYouSite(account), new ChromiumSite(account), new FirefoxSite(account) };
	}
}
