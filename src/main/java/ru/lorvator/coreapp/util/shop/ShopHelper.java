/*
 * Runs the in-app purchase lifecycle on top of IabHelper. init shows the progress dialog and
 * starts billing setup, and the setup listener then loads the server catalog in the background,
 * matches it against store SKU details, publishes the result in ShopUtil.shopItems and reports
 * through OnInitComplete. The inventory query that follows consumes purchases already held. Each
 * consumed purchase, including one made through purchase(), is posted to the server, and the
 * result is reported through OnPaymentComplete. init must run before purchase, and destroy
 * releases the helper and cancels the dialog.
 */
package ru.lorvator.coreapp.util.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.core.IabResult;

/**
 * Отвечает за инициализацию магазина (проверка чеков,запросы на сервер, проверка наличия товаров для покупки)
 */
public class ShopHelper {

	private final static String	TAG	= "ShopHelper";
	/**
	 * Receives the outcome of catalog loading; both methods are called inside the background
	 * runnable, not posted to the UI thread.
	 */
	public static interface OnInitComplete {
		public void onComplete();

		public void onError();
	}

	private IabHelper			mHelper;

	/**
	 * Called once per successfully consumed purchase, after its server post, from a background
	 * runnable.
	 */
	public static interface OnPaymentComplete {
		public void onComplete();

		public void onError();
	}
	private OnInitComplete		onInitComplete;
	private OnPaymentComplete	onPaymentComplete;
	private Context				context;
	/**
	 * Set to true just before each server payment post and back to false once it returns.
	 */
	private boolean			process;
	private ProgressDialog	progressDialog;

	public ShopHelper(Context context) {
		this.context = context;
	}

	/**
	 * Any earlier helper is disposed first, so a repeated init does not keep the previous one.
	 * progressDialog must be non-null because showWait uses it at once. Without a network the
	 * dialog is cancelled and neither init callback is called.
	 */
	public void init(OnInitComplete onInitComplete, OnPaymentComplete onPaymentComplete, ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		this.onInitComplete = onInitComplete;
		this.onPaymentComplete = onPaymentComplete;
		showWait();
		if (GameUtil.haveNetworkConnection(context)) {
			mHelper = new IabHelper(context, GameUtil.getGoogleSecret());
			mHelper.startSetup(onIabSetupFinishedListener);
		} else
			showError();
	}

	/**
	 * Слушатель на завершение инициализации.
	 */
	private IabHelper.OnIabSetupFinishedListener	onIabSetupFinishedListener	= new IabHelper.OnIabSetupFinishedListener() {
		// Runs when billing setup ends; on success all catalog work moves into a background
		// runnable, because it makes a server request and a direct getSkuDetails call on
		// mHelper.mService.
		@Override
		public void onIabSetupFinished(IabResult result) {
			Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");
			if (result.isSuccess())
				ThreadUtil.executeInBG(new Runnable() {
					@Override
					public void run() {
						boolean success = false;
						try {
							// The cache is cleared first; requestProducts then refills it with the
							// raw server list, which is replaced below by the filtered list.
							ShopUtil.clearShopItems();
							ShopUtil.ShopItems shopItemsAll = ShopUtil.requestProducts();
							if(shopItemsAll != null && shopItemsAll.hasItems()) {
								ArrayList<String> list = new ArrayList<String>();
								for (ShopItem product : shopItemsAll.getItems())
									list.add(product.inAppId);
								Bundle querySkus = new Bundle();
								querySkus.putStringArrayList("ITEM_ID_LIST", list);
								try {
									// Asks the store for details of every server-listed ID in one
									// call, so the resulting catalog holds only IDs that both the
									// server and the store return.
									Bundle skuDetails = mHelper.mService.getSkuDetails(3, AppApplication.getAppContext().getPackageName(), "inapp", querySkus);
									int response = skuDetails.getInt("RESPONSE_CODE");
									if (skuDetails.containsKey("RESPONSE_CODE") && response == 0) {
										ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
										if(responseList != null && responseList.size() > 0) {
											ArrayList<ShopItem> items = new ArrayList<ShopItem>(responseList.size());
											for (String thisResponse : responseList) {
												JSONObject object = null;
												try {
													// Each store entry supplies ID, display price,
													// currency and micro-unit price, while realMoney is
													// copied from the server item with the same ID; an
													// entry with a missing or malformed field is
													// skipped.
													object = new JSONObject(thisResponse);
													ShopItem shopItem = new ShopItem();
													shopItem.inAppId = object.getString("productId");
													shopItem.price = object.getString("price");
													shopItem.currency = object.getString("price_currency_code");
													shopItem.priceMicros = object.getInt("price_amount_micros");
													shopItem.realMoney = shopItemsAll.getShopItem(shopItem.inAppId).realMoney;
													items.add(shopItem);
												} catch (JSONException e) {
													continue;
												}
											}
											ShopUtil.ShopItems itemsReady = new ShopUtil.ShopItems();
											// Sorts ascending by micro-unit price, e.g. 990000
											// before 1990000, so items with equal prices sit next
											// to each other for the pass below.
											Collections.sort(items, new Comparator<ShopItem>() {
												@Override
												public int compare(ShopItem lhs, ShopItem rhs) {
													return lhs.priceMicros - rhs.priceMicros;
												}
											});
											// of items with the same price keep the one with the larger realMoney
											for (int i=0; i<items.size(); i++) {
												if (i < items.size() - 1) {
													final ShopItem lhs = items.get(i);
													final ShopItem rhs = items.get(i + 1);
													// Example: [1000000/10, 1000000/15, 2000000/5] at
													// i=0 drops the first entry and steps i back, so the
													// survivor is compared with its new neighbour;
													// 1000000/15 and 2000000/5 differ in price and both
													// stay. Two items with equal price and equal
													// realMoney are both kept.
													if (lhs.priceMicros == rhs.priceMicros && lhs.realMoney < rhs.realMoney) {
														items.remove(i);
														i--;
													} else if (lhs.priceMicros == rhs.priceMicros && lhs.realMoney > rhs.realMoney) {
														items.remove(i + 1);
														i--;
													}
												}
											}
											itemsReady.items = items;
											itemsReady.creationTime = System.currentTimeMillis();
											// Publishes the filtered, sorted list as the shared
											// catalog that queryInventoryFinishedListener walks
											// later.
											ShopUtil.shopItems = itemsReady;
											if (itemsReady.hasItems()) {
												final List<String> mProductsIds = new ArrayList<String>(itemsReady.getItems().size());
												for (ShopItem shopItem : itemsReady.getItems())
													mProductsIds.add(shopItem.inAppId);
												// queryInventoryAsync is started on the UI thread;
												// success is reported only when at least one item
												// survived filtering.
												ThreadUtil.postOnUiThread(new Runnable() {
													@Override
													public void run() {
														mHelper.queryInventoryAsync(false, mProductsIds, queryInventoryFinishedListener);
													}
												});
												success = true;
											}

										}
									}
								} catch (RemoteException e) {
									// reported as an init error below
								}
							}
						} catch (Exception e) {
							// Any unexpected failure cancels the dialog; if it happens before
							// success is set, onError follows.
							showError();
						}
						if (success) {
							onInitComplete.onComplete();
						} else {
							onInitComplete.onError();
						}
					}
				});
			else {
				// Failed setup only cancels the dialog; neither init callback is called.
				dismissInProcessDialog();
			}
		}
	};

	/**
	 * Collects every held purchase whose ID is in the shared catalog and consumes them in one
	 * call, sending them down the consume-then-post path. It needs ShopUtil.shopItems to be set,
	 * which the setup path does before starting this query.
	 */
	private IabHelper.QueryInventoryFinishedListener	queryInventoryFinishedListener	= new IabHelper.QueryInventoryFinishedListener() {
														@Override
														public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
															if (result.isSuccess()) {
																List<Purchase> products = new ArrayList<Purchase>();
																for (ShopItem shopItem : ShopUtil.shopItems.getItems()) {
																	Purchase purchase = inventory.getPurchase(shopItem.inAppId);
																	if(purchase != null) products.add(purchase);
																}
																if(products.size() > 0) {
																	mHelper.consumeAsync(products, onConsumeMultiFinishedListener);
																}
																															}
															else {
																showError();
															}
														}
													};


	/**
	 * purchases and results are matched by index. Each successful consume gets its own background
	 * runnable, which posts the purchase and reports to onPaymentComplete, so one callback fires
	 * per consumed purchase and a failed consume reports nothing.
	 */
	private IabHelper.OnConsumeMultiFinishedListener	onConsumeMultiFinishedListener	= new IabHelper.OnConsumeMultiFinishedListener() {
														@Override
														public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
															for (int i = 0; i < results.size(); i++) {
																IabResult result = results.get(i);
																if (result.isSuccess()) {
																	final Purchase purchase = purchases.get(i);
																	ThreadUtil.executeInBG(new Runnable() {
																		@Override
																		public void run() {
																			process = true;
																			boolean resultPayment = ShopUtil.doPayPostRequest(purchase);
																			process = false;
																			if (resultPayment)
																				onPaymentComplete.onComplete();
																			else
																				onPaymentComplete.onError();
																		}
																	});
																}
															}
														}
													};

	private IabHelper.OnIabPurchaseFinishedListener		purchaseFinishedListener		= new IabHelper.OnIabPurchaseFinishedListener() {
																@Override
                                                                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                                            // A finished purchase is consumed before the server
                                                                            // post, with the dialog shown meanwhile. Response
                                                                            // code 7 and any other failure only show an alert
                                                                            // and call no payment callback.
                                                                            if (result.isSuccess()) {
                                                                                showInProcessDialog();
                                                                                mHelper.consumeAsync(Collections.singletonList(info), onConsumeMultiFinishedListener);
																} else if (result.getResponse() == 7) {
																	AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
																} else {
                                                                                AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
																}
															}
														};

	/**
	 * Requires a prior init that created mHelper; the outcome returns through handleActivityResult
	 * under request code 10001.
	 */
	public void purchase(Activity activity, String productId) {
		mHelper.launchPurchaseFlow(activity, productId, 10001, purchaseFinishedListener);
	}

	/**
	 * Returns false when init never created a helper, letting the host handle the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the dialog passed to init and replaces its message with the server-sending text.
	 */
	private void showInProcessDialog() {
		progressDialog.setMessage(context.getResources().getString(R.string.buy_send_to_server));
		progressDialog.show();
	}

	private void dismissInProcessDialog() {
		progressDialog.cancel();
	}

	private void showWait() {
		progressDialog.show();
	}

	/**
	 * Failure handling only cancels the dialog; no message is shown.
	 */
	private void showError() {
		progressDialog.cancel();
	}

	/**
	 * Releases the billing helper if one exists and cancels the dialog.
	 */
	public void destroy() {
		if (mHelper != null) mHelper.dispose();
		dismissInProcessDialog();
	}

}
