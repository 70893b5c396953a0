/*
 * Builds price-carrying purchase requests for the in-app purchase library and checks purchase
 * signatures against the key held in IAP_PUBLIC_KEY. checkSign is a plain alias of
 * verifySignature, so both give the same answer for the same data and sign.
 */
package app.base;

import android.util.Base64;

import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 华为应用内支付的请求和签名校验
 */
public class PayHelper {
    /**
     * The app's IAP public key (Base64, X.509) is not in the sources, so no signature verifies.
     */
    public static final String IAP_PUBLIC_KEY = "";

    /**
     * Fills only amount, product id and name; every other request field keeps whatever the
     * library's constructor sets.
     */
    public static PurchaseIntentWithPriceReq createPurchaseReq(String amount, String productId, String productName) {
        PurchaseIntentWithPriceReq req = new PurchaseIntentWithPriceReq();
        req.setAmount(amount);
        req.setProductId(productId);
        req.setProductName(productName);
        return req;
    }

    /**
     * SHA256WithRSA check of the purchase data against the IAP public key.
     */
    public static boolean verifySignature(String data, String sign) {
        try {
            // The key and the signature are both decoded as standard Base64, and data is hashed as
            // its UTF-8 bytes, so the signer must have used the same encoding.
            byte[] key = Base64.decode(IAP_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(publicKey);
            signature.update(data.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            // Every failure ends here as false, from a malformed key or signature to a null data
            // or sign, so callers can't tell a bad signature from bad input.
            return false;
        }
    }

    public static boolean checkSign(String data, String sign) {
        return verifySignature(data, sign);
    }
}
