/*
 * Pays by prepaid card through an external card-payment gateway in two network steps. startPay
 * stores the card details in the shared instance, makes a new order ID and first logs the order
 * with the app's own server. order_del checks that reply, and only when it reads as 1 does
 * startRecharge send the full request to the gateway with the caller's delegate. The card data
 * travels DES-encoded, and an MD5 digest over the fields plus the private key goes along with
 * them.
 */
package com.jalvedex.payment;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ShenZhouFuWrapper {

    private static ShenZhouFuWrapper instance;
    /**
     * Static and public, so it holds the most recent order ID for every instance and is
     * overwritten by each startPay.
     */
    public static String ORDER_ID;
    private static final String APPID = "YOUR_MER_ID";
    private static final String CALLBACK_URL = "http://cn.shop.example/shzhf_callback";
    private static String PAPAYA_NAME;
    private static final String PAPAYA_EMAIL = "contact@shop.example";
    private static final int VERSION = 3;
    private static final int VERIFY_TYPE = 1;
    private static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    private static final String PRIVATE_FEILD = "a";
    private static final String ZHF_ENDPOINT = "http://pay3.shenzhoufu.com/interface/version3/serverconnszx/entry-noxml.aspx";
    public static final String SECRET_KEY = "YOUR_DES_KEY";

    // 相关临时交易信息
    private int money;
    /**
     * Together with money, these fields are written by startPay and read later by startRecharge
     * when the order reply arrives, so they must stay unchanged until then.
     */
    private int denomination;
    private String cardNumber;
    private String cardPassword;
    private int cardType;
    private UrlConnection.Delegate del;

    private UrlConnection.Delegate order_del = new UrlConnection.Delegate() {
        @Override
        public void connectionFinished(UrlConnection con) {
            String response = LangUtils.utf8String(con.getData(), null);
            // Only a reply that LangUtils.parseInt reads as 1 goes on to the recharge; anything
            // else shows the failure toast.
            if (LangUtils.parseInt(response, 0) == 1) {
                ShenZhouFuWrapper.this.startRecharge();
            } else {
                ViewUtils.showToast(Papaya.getString("charge_shenzhoufu_failed"), 0);
            }

        }

        @Override
        public void connectionFailed(UrlConnection con, int statusCode) {
            ViewUtils.showToast(Papaya.getString("charge_shenzhoufu_failed"), 0);
            LogUtils.w("connect to order server failed, statuscode = %d", statusCode);
        }
    };

    public ShenZhouFuWrapper() {
        try {
            PAPAYA_NAME = new String(Papaya.getString("charge_szf_com").getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(e, "convert to UTF-8 error");
        }
    }

    public static ShenZhouFuWrapper getInstance() {
        if (instance == null) {
            instance = new ShenZhouFuWrapper();
        }
        return instance;
    }

    public void startPay(final UrlConnection.Delegate del, int money, int denomination, int cardType, String cardNumber, String cardPassword) {
        this.money = money;
        this.denomination = denomination;
        this.cardNumber = cardNumber;
        this.cardPassword = cardPassword;
        this.cardType = cardType;
        this.del = del;
        // Generated before the log request so both the server log and the later gateway request
        // carry the same ID.
        ShenZhouFuWrapper.ORDER_ID = generateOrderID();

        final UrlRequest request = new UrlRequest();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("payMoney", money);
        params.put("orderId", ShenZhouFuWrapper.ORDER_ID);
        request.setUrl(WebUtils.createURL(WebUtils.compositeUrl("json_addShenzhoufulog", params)));
        request.setDelegate(order_del);
        request.start(true);
    }

    /**
     * Runs exactly the same flow as the six-argument overload.
     */
    public void startPay(UrlConnection.Delegate del, int money, int denomination, int cardType, String cardNumber, String cardPassword, PPYWebView activityWebView) {
        startPay(del, money, denomination, cardType, cardNumber, cardPassword);
    }

    private void startRecharge() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("version", VERSION);
        params.put("merId", APPID);
        params.put("payMoney", this.money);
        params.put("orderId", ShenZhouFuWrapper.ORDER_ID);
        params.put("returnUrl", CALLBACK_URL);
        String cardDES = cardInfoDES(denomination, cardNumber, cardPassword);
        params.put("cardInfo", cardDES);
        params.put("verifyType", VERIFY_TYPE);
        params.put("cardTypeCombine", cardType);
        params.put("merUserName", ShenZhouFuWrapper.PAPAYA_NAME);
        params.put("merUserMail", ShenZhouFuWrapper.PAPAYA_EMAIL);
        params.put("privateField", PRIVATE_FEILD);
        // The digest input is a plain concatenation with no separators of version, merchant ID,
        // amount, order ID, callback URL, encoded card info, private field, verify type and
        // private key, in that order.
        String str = VERSION + APPID + money + ShenZhouFuWrapper.ORDER_ID + CALLBACK_URL + cardDES + PRIVATE_FEILD + VERIFY_TYPE + PRIVATE_KEY;
        String md5str = generateMD5Verify(str);
        params.put("md5String", md5str);
        String signStr = "bbbb";
        params.put("signString", signStr);
        String url = WebUtils.compositeUrl(ZHF_ENDPOINT, params);
        UrlRequest request = new UrlRequest(WebUtils.createURL(url), false);
        request.setDelegate(del);
        request.start(true);
    }

    // 生产唯一的订单ID才用的交易流水号
    private String generateOrderID() {
        // Builds IDs shaped like yyyyMMdd-merchant-userId_HHmmss_package, with dots in the package
        // name turned into $, so a.b.c becomes a$b$c.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
        Date date = new Date();
        String date_str = sdf1.format(date);
        String time_str = sdf2.format(date);
        StringBuilder sb = new StringBuilder(date_str);
        sb.append("-");
        sb.append(APPID);
        sb.append("-");
        sb.append(Papaya.getSession().getUserID());
        sb.append("_");
        sb.append(time_str);
        sb.append("_");
        sb.append(PapayaConfig.PACKAGE_NAME.replace(".", "$"));
        return sb.toString();
    }

    private String cardInfoDES(int card_money, String card_number, String card_password) {
        // Joins denomination, number and password with @ before encoding; for example 50, 1234 and
        // 5678 give 50@1234@5678.
        String card_info = card_money + "@" + card_number + "@" + card_password;
        String card_info_des = "";
        try {
            card_info_des = DES.encode(card_info, SECRET_KEY);
        } catch (Exception e) {
            // Only a warning is logged here, and the empty string set above is returned in place
            // of the cipher text.
            LogUtils.w("card Info Des encrype error");
        }
        return card_info_des;
    }

    private String generateMD5Verify(String str) {
        return IOUtils.md5(str);
    }
}
