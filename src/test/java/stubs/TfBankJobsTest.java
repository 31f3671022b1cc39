package stubs;

/** TF Bank (Selenium, signed in from the start address; onvista's pages): onvista's tests with TF Bank's names. */
class TfBankJobsTest extends OnvistaJobsTest {

	@Override
	protected String[] bank() {
		return new String[] { "tfbank", "TFBank" };
	}
}
