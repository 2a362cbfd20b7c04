package alipay;

/**
 * Stand-in for the Alipay payment SDK, which these machines lack: called members only; nothing is ever paid.
 */
public class Alipay {
	private final String info;

	public Alipay(float price, String desc, String body) {
		info = "price=" + price + "&subject=" + desc + "&body=" + body;
	}

	public String getInfo() {
		return info;
	}
}
