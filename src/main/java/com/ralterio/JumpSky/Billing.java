/*
 * Bridges in-app billing to Unity, and every outcome goes back as a UnitySendMessage to the
 * receiver object named in Init. Init must run first: it parses the SKU list and starts IabHelper
 * setup, and on success it queries the inventory, whose listener reports each SKU's price and
 * owned state. BuyItem saves the SKU, payload and consume flag, then launches the purchase flow.
 * The activity's result must be passed to onActivityResult, which hands it to the helper and
 * forwards the raw purchase data and signature. The purchase listener checks SKU and payload and
 * may consume the item, and after Destroy each listener stops at its null check.
 */
package com.ralterio.JumpSky;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {

    // Debug
    final String TAG = "Billing-Unity";
    /**
     * Set in Init and set to null by Destroy; each listener treats null as disposed and returns
     * early.
     */
    private IabHelper m_classHelper;
    private Inventory m_classInventory;
    /**
     * Name of the Unity object that receives every message sent from this class, so Init must have
     * set it before anything else reports.
     */
    private String m_strUnityReceiverName;
    private Activity m_actCurrent;
    /**
     * Set by BuyItem; the purchase listener compares the returned SKU against it and
     * SendResultMessage reports it back to Unity.
     */
    private String m_strItemID;
    /**
     * Developer payload from BuyItem, passed into the purchase flow and later compared with the
     * payload the purchase returns.
     */
    private String m_strPayLoad;
    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
    /**
     * When true, a verified purchase is consumed; it is cleared right after consumeAsync, so a
     * later purchase is consumed only if BuyItem sets it again.
     */
    private boolean m_bConsume = false;
    /**
     * Trimmed SKUs from Init, used both for the inventory query and to order the JSON list in
     * TakeProductInfo.
     */
    private ArrayList<String> m_arrStrTemplateID;

    /**
     * strTemplateIDs is a comma-separated SKU list; for example "gem_10, gem_50" splits and trims
     * into "gem_10" and "gem_50", and a null list throws at split. Setup is asynchronous, so
     * nothing reaches Unity until the setup listener fires.
     */
    public void Init(Activity act, String unityReceiverName, String signatureBase64, String strTemplateIDs) {
        // Init
        m_actCurrent = act;

        CustumLog.d(TAG, unityReceiverName);
        CustumLog.d(TAG, strTemplateIDs);

        m_strUnityReceiverName = unityReceiverName;
        m_arrStrTemplateID = new ArrayList<String>();
        String[] arr = strTemplateIDs.split(",");
        for (int i = 0; i < arr.length; i++) {
            m_arrStrTemplateID.add(arr[i].trim());
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        m_classHelper = new IabHelper(m_actCurrent, signatureBase64);

        // enable debug logging (for a production application, you should set this to false).
        m_classHelper.enableDebugLogging(true, "Unity_inapp");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        m_classHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // On setup failure the message is only logged; Unity gets neither
                // BillingInitialized nor an item list.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    CustumLog.d(TAG, result.getMessage());
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (m_classHelper == null)
                    return;

                // Requests SKU details for the listed SKUs; the result arrives later in
                // mGotInventoryListener.
                m_classHelper.queryInventoryAsync(true, m_arrStrTemplateID, mGotInventoryListener);

                // Sent right after the query starts, so Unity can see BillingInitialized before
                // BillingPurchaseItemList.
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingInitialized", "");
            }

        });
    }

    /**
     * strItemType holds the SKU handed to the purchase flow.
     */
    public void BuyItem(String strItemType, String strPayLoad, boolean bConsume) {

        //Save values for Send Purchase Result
        m_strItemID = strItemType;
        m_strPayLoad = strPayLoad;
        m_bConsume = bConsume;

        // Any exception from launching the flow, including a null helper before Init or after
        // Destroy, is reported as BillingFalse followed by a BillingLog naming the exception type.
        try
        {
            m_classHelper.launchPurchaseFlow(m_actCurrent, m_strItemID, RC_REQUEST, mPurchaseFinishedListener, m_strPayLoad);
        }
        catch(NullPointerException e)
        {
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "NullPointerException " + e.getMessage());
        }
        catch(IllegalStateException e)
        {
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "IllegalStateException " + e.getMessage());
        }
        catch(Exception e)
        {
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "Exception " + e.getMessage());
        }
    }

    // Listener that's called when we finish Init by BillingHelper
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // The query result is not checked; a null inventory makes TakeProductInfo send nothing.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (m_classHelper == null) return;

            m_classInventory = inventory;
            TakeProductInfo();
        }
    };

    /**
     * Sends Unity a JSON array with one object per listed SKU that has details, in list order,
     * e.g. [{"sku":"gem_10","price":"$0.99","isBuy":false}]. SKUs without details are left out,
     * and nothing is sent when no inventory is held.
     */
    public void TakeProductInfo() {

        CustumLog.d(TAG, "TakeProductInfo inventory.");

        if (m_classInventory != null) {
            CustumLog.d(TAG, "TakeProductInfo inventory 2.");
            JSONArray jsonList = new JSONArray();
            SkuDetails tempDetail;
            Purchase itemPurchase;
            CustumLog.d(TAG, m_arrStrTemplateID.size() + "");
            for (int i = 0; i < m_arrStrTemplateID.size(); i++) {
                tempDetail = m_classInventory.getSkuDetails(m_arrStrTemplateID.get(i));

                if(tempDetail != null) {
                    itemPurchase = m_classInventory.getPurchase(m_arrStrTemplateID.get(i));
                    // isBuy is true when the inventory holds a purchase for this SKU.
                    boolean isBuy = false;
                    if(itemPurchase != null) {
                        isBuy = true;
                    }
                    // A JSONException drops only this SKU's entry and the loop goes on.
                    try {

                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("sku", tempDetail.getSku());
                        jsonObj.put("price", tempDetail.getPrice());
                        jsonObj.put("isBuy", isBuy);
                        jsonList.put(jsonObj);

                    } catch (JSONException e) {
                    }

                }
            }
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingPurchaseItemList", jsonList.toString());
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Each failure path sends BillingFalse; once the purchase is non-null, a "Purchase Result"
        // log is sent whether or not the SKU and payload matched.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (m_classHelper == null) {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                return;
            } else {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "onIabPurchaseFinished : " + result.toString());
            }

            // no purchase was returned, so report the failure
            if (purchase == null) {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                return;
            } else {
                // The SKU must match the one saved by BuyItem, then the payload the saved one,
                // before the item may be consumed; each mismatch sends BillingFalse.
                if (!purchase.getSku().equals(m_strItemID)) {
                    UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                    CustumLog.d(TAG, "PurchaseID is different");
                } else if (!purchase.getDeveloperPayload().equals(m_strPayLoad)) {
                    UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                    CustumLog.d(TAG, "Payload is different");
                } else if (m_bConsume) {
                    m_classHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    m_bConsume = false;
                }
                try {
                    UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "Purchase Result");
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                }

            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Success is reported only as a log; a failed consume sends BillingFalse.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (m_classHelper == null) {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                return;
            }

            if (result.isSuccess()) {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "Consumption Complete");
            } else {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
            }

        }
    };

    /**
     * Must be called from the activity's own onActivityResult. Only RC_REQUEST results are
     * handled; true is returned only when SendResultMessage sent the purchase data, and other
     * request codes return false untouched.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_REQUEST) {
            if (m_classHelper.handleActivityResult(requestCode, resultCode, data)) {
                return SendResultMessage(data);
            } else {
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
                UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "onActivityResult Failed" + Integer.toString(resultCode));
            }
        }
        return false;
    }

    /**
     * A missing RESPONSE_CODE defaults to 0 and so takes the success branch. For 0 or 7 it sends
     * the code, saved SKU, saved payload, purchase JSON and signature as five messages in that
     * order; any other code sends BillingFalse and a log with the code written twice, e.g. 6 gives
     * "SendResultMessage : 66".
     */
    boolean SendResultMessage(Intent data) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        if (responseCode == 0 || responseCode == 7) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingResultResponseCode", String.valueOf(responseCode));
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingResultItemID", m_strItemID);
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingResultPayLoad", m_strPayLoad);
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingResultPurchaseData", purchaseData);
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingResultSignature", signature);
            CustumLog.d(TAG, "Send to Unity of Billing Data");
            return true;
        } else {
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingFalse", "");
            UnityPlayer.UnitySendMessage(m_strUnityReceiverName, "BillingLog", "SendResultMessage : " + responseCode + String.valueOf(responseCode));
        }
        return false;
    }

    /**
     * A second call only sets null again, since dispose runs only on a non-null helper; later
     * listener callbacks see null and stop.
     */
    public void Destroy() {
        if (m_classHelper != null) m_classHelper.dispose();
        m_classHelper = null;
    }

}
