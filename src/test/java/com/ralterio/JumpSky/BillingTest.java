package com.ralterio.JumpSky;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Purchase data that matches a buy of sku_a with payload "payload"; its token is non-empty, so
	 * the store's consume succeeds.
	 */
	private static final String PAID_A = "{\"productId\":\"sku_a\",\"developerPayload\":\"payload\",\"purchaseToken\":\"token\"}";
	/**
	 * The five result messages expected for a delivered sku_a purchase with response 0, in the
	 * order they are sent.
	 */
	private static final List<String> RESULT_A = asList("Shop.BillingResultResponseCode: 0",
			"Shop.BillingResultItemID: sku_a", "Shop.BillingResultPayLoad: payload",
			"Shop.BillingResultPurchaseData: " + PAID_A, "Shop.BillingResultSignature: signature");

	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;
	private Billing billing;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		billing = activity.m_classBilling;
	}

	/** What Unity's receiver objects got since the last clear, as "object.method: message". */
	private static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			messages.add(item.msg);
		ShadowLog.clear();
		return messages;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Init, lets the store finish setup and the inventory query, then BuyItem; clears what was sent. */
	private void initAndBuy(String sku, String payload, boolean consume) {
		billing.Init(activity, "Shop", "base64Key", "sku_a, sku_b, missing");
		idle();
		billing.BuyItem(sku, payload, consume);
		// Discards the setup, product-list and unpaid-answer messages, so each test sees only what
		// follows.
		sent();
	}

	private void deliver(int requestCode, int responseCode, String purchaseData) {
		// Plays the store's purchase screen returning RESULT_OK with the given response code and
		// purchase data; the idle lets any consume that follows report back.
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", responseCode)
				.putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", "signature"));
		idle();
	}

	@Test
	public void initSendsInitializedThenTheProductsTheStoreKnows() {
		billing.Init(activity, "Shop", "base64Key", "sku_a, sku_b, missing");
		idle();
		// missing is left out because the store has no price for it; isBuy is false because the
		// store holds no purchase.
		assertEquals(asList("Shop.BillingInitialized: ", "Shop.BillingPurchaseItemList: "
				+ "[{\"sku\":\"sku_a\",\"price\":\"$0.99\",\"isBuy\":false},{\"sku\":\"sku_b\",\"price\":\"$1.99\",\"isBuy\":false}]"),
				sent());
	}

	@Test
	public void takeProductInfoResendsTheListOnceTheInventoryArrived() {
		billing.Init(activity, "Shop", "base64Key", "sku_b");
		billing.TakeProductInfo();
		// Before idle the inventory has not arrived, so TakeProductInfo sends nothing.
		assertEquals(asList(), sent());
		idle();
		// Clears Initialized and the list that the inventory query itself sent.
		sent();
		billing.TakeProductInfo();
		assertEquals(asList("Shop.BillingPurchaseItemList: [{\"sku\":\"sku_b\",\"price\":\"$1.99\",\"isBuy\":false}]"), sent());
	}

	@Test
	public void buyItemIsAnsweredUnpaid() {
		billing.Init(activity, "Shop", "base64Key", "sku_a");
		idle();
		sent();
		billing.BuyItem("sku_a", "payload", true);
		// The store answers the purchase flow synchronously, so both messages arrive without idle.
		assertEquals(asList("Shop.BillingLog: onIabPurchaseFinished : IabResult: Purchase of sku_a not paid. (response: 1)",
				"Shop.BillingFalse: "), sent());
	}

	@Test
	public void buyItemBeforeSetupFinishedReportsTheException() {
		billing.Init(activity, "Shop", "base64Key", "sku_a");
		billing.BuyItem("sku_a", "payload", false);
		List<String> sent = sent();
		// The setup is still queued, so BuyItem fails, and BillingFalse is sent before the
		// exception's log.
		assertEquals("Shop.BillingFalse: ", sent.get(0));
		assertTrue(sent.get(1).startsWith("Shop.BillingLog: IllegalStateException "));
	}

	@Test
	public void paidResultIsReportedAndConsumed() {
		initAndBuy("sku_a", "payload", true);
		deliver(Billing.RC_REQUEST, 0, PAID_A);
		List<String> expected = new ArrayList<String>(asList(
				"Shop.BillingLog: onIabPurchaseFinished : IabResult: Success (response: 0)", "Shop.BillingLog: Purchase Result"));
		expected.addAll(RESULT_A);
		// Consumption Complete comes only after deliver's idle, because the store posts its
		// consume answer.
		expected.add("Shop.BillingLog: Consumption Complete");
		assertEquals(expected, sent());
	}

	@Test
	public void paidResultForAnotherSkuOrPayloadIsRefusedAndNotConsumed() {
		// The same sku_a purchase is delivered first for a buy of sku_b, then for a buy of sku_a
		// with another payload; each must be refused and left unconsumed.
		for (String[] bought : new String[][] { { "sku_b", "payload" }, { "sku_a", "other payload" } }) {
			initAndBuy(bought[0], bought[1], true);
			deliver(Billing.RC_REQUEST, 0, PAID_A);
			List<String> sent = sent();
			assertTrue(sent.contains("Shop.BillingFalse: "));
			assertFalse(sent.contains("Shop.BillingLog: Consumption Complete"));
		}
	}

	@Test
	public void resultCodesZeroAndSevenAreReportedOthersFail() {
		initAndBuy("sku_a", "payload", false);
		// With response 7 the store passes no Purchase, yet all five BillingResult messages are
		// expected, including BillingResultResponseCode: 7.
		deliver(Billing.RC_REQUEST, 7, PAID_A);
		List<String> sent = sent();
		assertTrue(sent.contains("Shop.BillingResultResponseCode: 7"));
		assertEquals(5, sent.stream().filter(m -> m.startsWith("Shop.BillingResult")).count());

		// Response 1 with no data: BillingFalse is expected second to last, and no BillingResult
		// message at all.
		deliver(Billing.RC_REQUEST, 1, null);
		sent = sent();
		assertEquals("Shop.BillingFalse: ", sent.get(sent.size() - 2));
		assertFalse(sent.stream().anyMatch(m -> m.startsWith("Shop.BillingResult")));
	}

	@Test
	public void otherRequestCodesAreLeftToTheActivity() {
		initAndBuy("sku_a", "payload", false);
		// Request code 1 is not RC_REQUEST, so Billing returns false and UnityActivity hands the
		// result to its superclass.
		assertFalse(billing.onActivityResult(1, Activity.RESULT_OK, new Intent()));
		deliver(1, 0, PAID_A);
		assertEquals(asList(), sent());
	}

	@Test
	public void callbacksAfterTheActivityIsDestroyedSendBillingFalse() {
		initAndBuy("sku_a", "payload", true);
		// There is no RESPONSE_CODE extra, so the store reads response 0 and a paid sku_a, which
		// queues a consume.
		shadowOf(activity).callOnActivityResult(Billing.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", PAID_A).putExtra("INAPP_DATA_SIGNATURE", "signature"));
		sent();
		// The activity is destroyed before the queued consume answer is delivered; that late
		// callback is expected to send only BillingFalse.
		controller.pause().stop().destroy();
		idle();
		assertEquals(asList("Shop.BillingFalse: "), sent());
	}
}
