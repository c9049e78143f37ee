/*
 * Runs a subscription upsell screen: it connects to Play Billing, buys one fixed subscription
 * product and reports the acknowledged purchase to a backend for the first XMPP account.
 * establishConnection builds the shared billingClient with a purchase listener. The start button
 * queries product details for PLAN_ID and launches the billing flow. Purchases from that listener,
 * and unacknowledged ones found by the onResume scan, go through verifySubPurchase. Only after
 * Play confirms an acknowledgement does updatePaymentState post the order to
 * AppUrl.CREATE_PRODUCT_PURCHASE, closing with RESULT_OK when the server answers retCode 0.
 */
package com.evtavia.stars.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.JsonObject
import com.evtavia.stars.R
import com.evtavia.stars.databinding.ActivityPurchaseBinding
import com.evtavia.stars.utils.FirebaseUtil
import com.brivania.common.Logger
import com.brivania.networking.caller.OkHttpAsync
import com.brivania.networking.constant.AppUrl
import com.brivania.networking.listener.ResponseCallback
import com.brivania.networking.view.CustomProgress

import java.io.UnsupportedEncodingException

import org.json.JSONObject

class PurchaseActivity : XmppActivity() {

    /**
     * Progress overlay created in onCreate; showHideProgress shows it while the backend report is
     * in flight and hides it on every outcome.
     */
    private var mProgressDialog: CustomProgress? = null
    lateinit var binding: ActivityPurchaseBinding
    /**
     * Subscription product id used both for the product-details query and for the purchase, whose
     * first offer is the one bought.
     */
    private val PLAN_ID = "css_002"

    /**
     * Shared by every billing call in this class; null until establishConnection builds it and
     * again after endConnection clears it. Several callers dereference it with !!, so they rely on
     * establishConnection having built a client first.
     */
    private var billingClient: BillingClient? = null


    /**
     * No setup waits for the backend here; xmppConnectionService is read only in
     * updatePaymentState, after a purchase has been acknowledged.
     */
    override fun onBackendConnected() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPurchaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mProgressDialog = CustomProgress(context)

        // Builds the client before any click handler can reach initializeInApp, which dereferences
        // billingClient; the connection itself completes asynchronously.
        establishConnection()
        Logger.trackMixpanel(context, "dash_upsell_opened", null)

        binding.icBack.setOnClickListener {
            finish()
        }
        binding.btnStart.setOnClickListener {
            Logger.trackMixpanel(context, "dash_subscribe_tap", null)
            initializeInApp(PLAN_ID)
        }

        binding.txtFeedback.setOnClickListener {
            val intent = Intent(this, WebAppActivity::class.java)
            intent.putExtra("redirect", "inapp-feedback")
            startActivity(intent)
        }

    }

    /**
     * Builds a fresh client each time, first ending any ready client so a reconnect does not keep
     * an old one alive. When Play Services is unavailable only a toast is shown and billingClient
     * is left unchanged.
     */
    fun establishConnection() {
        if (FirebaseUtil.isGooglePlayServicesAvailable(context)) {
            endConnection()
            val builder = BillingClient.newBuilder(this)
            builder.enablePendingPurchases()
            // Results of launchBillingFlow arrive here. An OK result with a null list is skipped,
            // and a cancellation is only logged, so neither reaches the backend.
            builder.setListener { billingResult, list ->
                Logger.d("TAG", "setListener code = ${billingResult.responseCode}")

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    for (purc in list) {
                        verifySubPurchase(purc)
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Logger.d("TAG", "User cancelled")
                    Logger.trackMixpanel(context, "dash_purchase_canceled", null)
                }
            }
            billingClient = builder.build()
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Logger.d("TAG", "onBillingSetupFinished code = ${billingResult.responseCode}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    }
                }

                // Reconnects by rebuilding the whole client instead of calling startConnection
                // again on the old one.
                override fun onBillingServiceDisconnected() {
                    establishConnection()
                }
            })
        } else {
            Toast.makeText(context, "Goolge play service not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only an unacknowledged purchase is acknowledged, and only an OK acknowledgement leads to the
     * backend report; an already acknowledged purchase passes through with no call at all.
     */
    private fun verifySubPurchase(purchases: Purchase) {
        Logger.d("TAG", "verifySubPurchase, isAck = ${purchases.isAcknowledged}")
        if (!purchases.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchases.purchaseToken)
                .build()

            billingClient!!.acknowledgePurchase(
                acknowledgePurchaseParams
            ) { billingResult ->
                Logger.d("TAG", "verifySubPurchase, responseCode = ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    updatePaymentState(purchases)
                }
            }
        }
    }

    /**
     * Scans owned subscriptions each time the screen returns, to pick up purchases left
     * unacknowledged, for example by a flow interrupted before its listener ran. Only PURCHASED
     * entries go on, so PENDING ones are skipped on this pass.
     */
    override fun onResume() {
        super.onResume()
        if (billingClient != null) {
            val queryParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                    .build()

            billingClient!!.queryPurchasesAsync(queryParams) { billingResult, list ->
                Logger.d("TAG", "onresume, responseCode= ${billingResult.responseCode}")

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    for (pur in list) {
                        Logger.d("TAG", "onresume, isAck= ${pur.isAcknowledged}")
                        if (pur.purchaseState == Purchase.PurchaseState.PURCHASED && !pur.isAcknowledged) {
                            verifySubPurchase(pur)
                        }
                    }
                }
            }
        }

    }


    /**
     * Builds a one-item query for sku as a SUBS product, then hands the first returned
     * ProductDetails to launchSubPurchase from the async callback.
     */
    private fun initializeInApp(sku: String) {
        val skuList: MutableList<QueryProductDetailsParams.Product> = ArrayList()

        val quertProduct: QueryProductDetailsParams.Product =
            QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                .setProductType(BillingClient.ProductType.SUBS).build()

        skuList.add(quertProduct)
        val querProductDetailsRequest: QueryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(skuList).build()


        Logger.trackMixpanel(context, "dash_purchase_started", null)

        billingClient!!.queryProductDetailsAsync(querProductDetailsRequest) { billingResult, prodDetailsList ->
            launchSubPurchase(prodDetailsList[0])
            // Reads the first pricing phase of the first offer, which is the same offer whose
            // token launchSubPurchase uses.
            Logger.d(
                "TAG",
                "Product Price${prodDetailsList[0].subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice}"
            )
        }

    }

    /**
     * Play needs an offer token for a subscription purchase, so the first offer's token is
     * attached. The outcome arrives in the listener set in establishConnection, not here.
     */
    private fun launchSubPurchase(productDetails: ProductDetails) {
        if (billingClient != null) {
            val productDetailsParamsList = ArrayList<ProductDetailsParams>()

            productDetailsParamsList.add(
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(productDetails.subscriptionOfferDetails!![0].offerToken)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            // Launch the billing flow
            billingClient!!.launchBillingFlow(this@PurchaseActivity, billingFlowParams)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        endConnection()
    }

    /**
     * Posts to the main looper so the dialog can be toggled from network callbacks that may run on
     * other threads.
     */
    private fun showHideProgress(status: Boolean) {
        Handler(Looper.getMainLooper()).post {
            if (mProgressDialog != null) {
                if (status)
                    mProgressDialog!!.show()
                else
                    mProgressDialog!!.dismiss()
            }
        }
    }

    /**
     * Ends and clears the client only when it reports ready; a client that is not ready stays
     * referenced.
     */
    fun endConnection() {
        if (billingClient != null) {
            if (billingClient!!.isReady) {
                billingClient!!.endConnection()
                billingClient = null
            }
        }
    }

    /**
     * Reports the acknowledged purchase to the backend as the first stored account, using its bare
     * JID and password; with no account stored nothing is sent.
     */
    private fun updatePaymentState(purchase: Purchase) {
        Logger.d("TAG", "updatePaymentState")
        Logger.trackMixpanel(context, "dash_subscription_purchased", null)
        val size = xmppConnectionService.accounts.size
        if (size > 0) {
            val userName = xmppConnectionService.accounts[0].jid.toBareJid().toString()
            var password = ""
            try {
                // Only UnsupportedEncodingException is caught; it leaves password empty and the
                // request still goes out with an empty vpasswd.
                password = xmppConnectionService.accounts[0].password
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            showHideProgress(true)
            val url = AppUrl.CREATE_PRODUCT_PURCHASE
            Logger.d("TAG", url)

            val paramJson = HashMap<String, Any>()
            paramJson["vid"] = userName
            paramJson["vpasswd"] = password
            // Only the first product of the purchase is sent, matching the single-product flow
            // above.
            paramJson["product_id"] = purchase.products[0]
            paramJson["purchase_id"] = purchase.orderId!!
            paramJson["client_type"] = "android"
            // Raw purchase JSON from Play, which includes the purchase token.
            paramJson["purchase_details"] = purchase.originalJson
            paramJson["target_vid"] = ""

            // Kotlin's map minus returns a new map, so the logged copy lacks vpasswd while
            // paramJson keeps it.
            Logger.d("param", (paramJson - "vpasswd").toString())


            OkHttpAsync().callAsJsonReq(url, null, null, paramJson, object : ResponseCallback {
                override fun onSuccess(result: JsonObject) {
                    Logger.e("TAG", result.toString())
                    try {
                        showHideProgress(false)
                        val json = JSONObject(result.toString())
                        // retCode 0 is success, and any other value shows the server's status_msg.
                        // A missing field or unparsable body lands in the catch, which only hides
                        // the progress.
                        val pR = json.getInt("retCode")
                        if (pR == 0) {
                            Logger.trackMixpanel(context, "dash_subscription_success", null)
                            showDefaultAlertV2(
                                context, null,
                                getString(R.string.success_purchase_dialog), false
                            ) {
                                // RESULT_OK is set only after the user dismisses the success
                                // alert, just before closing.
                                setResult(RESULT_OK)
                                finish()
                            }
                        } else {
                            val statusMsg = json.getString("status_msg")
                            Logger.trackMixpanel(context, "dash_purchase_failed", null)

                            showDefaultAlertV2(context, "Error", statusMsg, false) {

                            }
                        }

                    } catch (e: Exception) {
                        showHideProgress(false)
                    }
                }

                // A network failure only hides the progress; onResume skips acknowledged
                // purchases, so this class does not repeat the report.
                override fun onFailed(e: Exception) {
                    showHideProgress(false)
                }
            })
        }
    }
}
