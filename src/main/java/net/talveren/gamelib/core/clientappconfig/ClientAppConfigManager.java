/*
 * Fetches the client app config for one platform with a signed GET, keeps it in memory and in a
 * per-platform cache, and lets callers wait for the outcome. start and await post their work onto
 * one single-thread executor, and HTTP responses are posted back onto it, so on this class's own
 * paths fetchConfig, response handling, applyConfig and the queued checks in enqueueAwait run one
 * at a time in submission order. A loading flag under stateLock blocks a second fetch while one is
 * in flight. Waiters under waitersLock are finished once, either by applyConfig through
 * completeAwaiters or by their timeout, and listener and value callbacks run through
 * MainThreadInvoker.
 */
package net.talveren.gamelib.core.clientappconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.gamelib.core.CallbackListener;
import net.talveren.gamelib.core.Config;
import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.MainThreadInvoker;
import net.talveren.gamelib.core.MessageDispatcher;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.ResponseListener;
import net.talveren.gamelib.core.http.SignedRequest;
import net.talveren.gamelib.core.http.SignedRequestWithHeaders;
import net.talveren.gamelib.core.internal.AppSecretSigner;
import net.talveren.gamelib.core.internal.SecretDescrambler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClientAppConfig の取得、キャッシュ保存、待ち受け通知を担うクラス。
 */
public class ClientAppConfigManager {

	/**
	 * ロード完了を待つリスナーとその完了状態。
	 */
	public static final class AwaitWaiter {
		public final ClientAppConfigAwaitListener listener;
		/**
		 * Guarded by waitersLock; set to true by whichever of completeAwaiters or onAwaitTimeout
		 * reaches the waiter first, so its listener is notified once.
		 */
		public boolean done;

		public AwaitWaiter(ClientAppConfigAwaitListener listener) {
			this.listener = listener;
			this.done = false;
		}
	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
	 * initialization makes that creation happen once across threads.
	 */
	public static final class InstanceHolder {
		public static final ClientAppConfigManager INSTANCE = new ClientAppConfigManager();
	}

	/**
	 * One worker thread, so queued fetch, response and await tasks never overlap and run in the
	 * order they were submitted.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final ClientAppConfigStore store = new ClientAppConfigStore();
	public final ClientAppConfigRequestBuilder requestBuilder = new ClientAppConfigRequestBuilder();
	public final Object stateLock = new Object();
	/**
	 * True from the start of a network fetch until applyConfig; read and written only under
	 * stateLock.
	 */
	public boolean loading;
	public final Object waitersLock = new Object();
	/**
	 * Listeners from enqueueAwait still waiting for a final load state or their timeout; guarded
	 * by waitersLock.
	 */
	public final ArrayList<AwaitWaiter> waiters = new ArrayList<AwaitWaiter>();

	public ClientAppConfigManager() {
		loading = false;
	}

	public static ClientAppConfigManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * ClientAppConfig の取得フローをバックグラウンドで開始する。
	 */
	public void start(final Map<String, String> properties, final Core core, final String platform) {
		// Without a Core there is nothing to fetch with, so no task is queued and the load state
		// is left as it was.
		if (core == null) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				fetchConfig(properties, core, platform);
			}
		});
	}

	/**
	 * メモリ上の設定が利用可能かを返却する。
	 */
	public boolean isReady() {
		return store.isReady();
	}

	/**
	 * ロード状態の確定を待ち受け、リスナーに通知する。
	 */
	public void await(final long timeoutMillis, ClientAppConfigAwaitListener listener) {
		// A null listener has nothing to notify and is dropped.
		if (listener == null) {
			return;
		}

		// Queued on the same executor as start, so an await issued right after start is checked
		// only after fetchConfig has set LOADING or a final state.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				enqueueAwait(timeoutMillis, listener);
			}
		});
	}

	/**
	 * 指定キーの boolean 値を返却する。
	 */
	public boolean boolValue(String key, Core core) {
		// A null Core or a null device id becomes an empty id, and the raw entry for key is
		// evaluated against that id by ClientAppConfigEvaluator; stringValue and intValue use the
		// same fallback.
		String deviceId = (core == null) ? "" : core.getDeviceId();
		return ClientAppConfigEvaluator.boolValue(store.rawEntry(key), (deviceId == null) ? "" : deviceId);
	}

	/**
	 * 指定キーの文字列値を返却する。
	 */
	public String stringValue(String key, Core core) {
		String deviceId = (core == null) ? "" : core.getDeviceId();
		return ClientAppConfigEvaluator.stringValue(store.rawEntry(key), (deviceId == null) ? "" : deviceId);
	}

	/**
	 * 指定キーの int 値を返却する。
	 */
	public int intValue(String key, Core core) {
		String deviceId = (core == null) ? "" : core.getDeviceId();
		return ClientAppConfigEvaluator.intValue(store.rawEntry(key), (deviceId == null) ? "" : deviceId);
	}

	/**
	 * ClientAppConfig のロード完了を待ってから対象キーの値を文字列で取得する。
	 * key が空または core が null の場合は空文字を返却する。
	 */
	public void queryClientAppConfigWithKey(String key, Core core,
			long timeoutMillis, final CallbackListener<String> callback) {
		if (callback == null) {
			return;
		}

		// Answers with an empty string through MainThreadInvoker without waiting for any load.
		if (TextUtils.isEmpty(key) || core == null) {
			MainThreadInvoker.runAsync(new Runnable() {
				public void run() {
					callback.onSuccess("");
				}
			});
			return;
		}

		// The await state does not pick the answer: after LOADED, SKIPPED, FAILED or TIMEOUT
		// alike, deliverValue reads whatever the store holds at that moment.
		await(timeoutMillis, new ClientAppConfigAwaitListener() {
			@Override
			public void onComplete(ClientAppConfigAwaitState state) {
				deliverValue(callback, key, core, state);
			}
		});
	}

	/**
	 * 有効フラグを確認し、設定の取得を開始する。
	 */
	private void fetchConfig(Map<String, String> properties, Core core, String platform) {
		ClientAppConfigCache cacheStore = new ClientAppConfigCache(core.getContextForInternalUse());
		// A null platform is treated as empty.
		String targetPlatform = TextUtils.isEmpty(platform) ? "" : platform;

		// Anything other than an exact "true" for ENABLED_KEY, including a null map, disables the
		// feature: every known platform cache is cleared and an empty config is applied as
		// SKIPPED, with no request.
		if (properties == null || !"true".equals(properties.get(ClientAppConfigConstants.ENABLED_KEY))) {
			cacheStore.clearKnownPlatforms();
			applyConfig(core, new JSONObject(), targetPlatform, false, ClientAppConfigLoadState.SKIPPED);
			return;
		}

		// LOADING is set before the guard below, so waiters queued from now on wait instead of
		// resolving at once.
		store.setLoadState(ClientAppConfigLoadState.LOADING);

		// With no platform nothing can be requested, so an empty config is applied as LOADED
		// without a request.
		if (TextUtils.isEmpty(targetPlatform)) {
			applyConfig(core, new JSONObject(), targetPlatform, false, ClientAppConfigLoadState.LOADED);
			return;
		}

		// Only one fetch at a time: a second start while a request is in flight returns here, and
		// all waiters are then served by the first fetch's applyConfig, which also clears the
		// flag.
		synchronized (stateLock) {
			if (loading) {
				return;
			}
			loading = true;
		}

		// The persisted entry, if any, supplies the ETag for a conditional request and the body
		// reused on a 304.
		ClientAppConfigCache.Entry cacheEntry = cacheStore.load(targetPlatform);
		requestConfig(core, targetPlatform, cacheStore, cacheEntry, false);
	}

	/**
	 * ClientAppConfig のリクエストを送信し、応答 (304 / エラー / 不正ボディ等) に応じてキャッシュとロード状態を更新する。
	 * 304 でキャッシュが使えない場合は ETag なしで一度だけ再リクエストする。
	 */
	public final void requestConfig(final Core core, final String platform,
			final ClientAppConfigCache cacheStore, final ClientAppConfigCache.Entry cacheEntry,
			final boolean retryWithoutEtag) {
		// A missing Core config, an empty platform or an empty server base URL yields no URL, and
		// the load fails with the cache cleared.
		String url = requestBuilder.buildUrl(core, platform);
		if (TextUtils.isEmpty(url)) {
			failLoad(core, cacheStore, platform);
			return;
		}

		SignedRequest signedRequest = core.getSignedRequest();
		if (signedRequest == null) {
			failLoad(core, cacheStore, platform);
			return;
		}

		// The app secret is descrambled only when both Config and an internal Context exist;
		// without an app id and a secret the request cannot be signed, so the load fails.
		Config config = core.getConfig();
		String secret = null;
		if (config != null && core.getContextForInternalUse() != null) {
			secret = new SecretDescrambler(core.getContextForInternalUse(),
					config.getId(), config.getSecret(), config.getScramble()).secret;
		}
		if (TextUtils.isEmpty(core.getAppId()) || TextUtils.isEmpty(secret)) {
			failLoad(core, cacheStore, platform);
			return;
		}
		// The signer is set on the request object Core returns before it is wrapped, so the
		// request below is signed with this app id and secret.
		signedRequest.setSigner(new AppSecretSigner(core.getAppId(), secret));

		final SignedRequestWithHeaders requestWithHeaders = new SignedRequestWithHeaders(signedRequest);
		// The retry and a missing cache entry both send no If-None-Match, so the request is
		// unconditional.
		String etag = (retryWithoutEtag || cacheEntry == null) ? null : cacheEntry.etag;
		requestBuilder.applyRequestHeaders(requestWithHeaders, etag);

		GLog.i("ClientAppConfigManager", "[CAC] request start. platform=" + platform
			+ ", retryWithoutEtag=" + retryWithoutEtag + ", url=" + url);

		// The listener only posts onto the executor, so every cache and state update below runs on
		// the worker thread, in order with other queued tasks.
		requestWithHeaders.request("ClientAppConfig.fetch", "GET", url, new ResponseListener() {
			@Override
			public void onResponse(final HttpResponse response, final String body) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// A null response is treated like any other failure: the platform cache is
						// dropped and an empty config is applied as FAILED.
						if (response == null) {
							GLog.w("ClientAppConfigManager", "[CAC] response is null.");
							cacheStore.clear(platform);
							applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
							return;
						}

						int statusCode = response.getStatusCode();
						// On 304 there are three cases: the entry sent with the request has a
						// body, which is parsed and reused; otherwise the persisted entry is
						// reloaded and reused if it parses; otherwise the request is retried once
						// without an ETag, then the load fails.
						if (statusCode == 304) {
							if (cacheEntry != null && !TextUtils.isEmpty(cacheEntry.body)) {
								JSONObject config = ClientAppConfigEvaluator.parseCachedConfig(cacheEntry.body);
								// An unparseable cached body cannot serve a 304; the first time,
								// the request is repeated without ETag and cache entry, and the
								// second time the load fails.
								if (config == null) {
									if (!retryWithoutEtag) {
										GLog.w("ClientAppConfigManager", "[CAC] 304 with invalid cache. retry without ETag.");
										requestConfig(core, platform, cacheStore, null, true);
									} else {
										GLog.w("ClientAppConfigManager", "[CAC] 304 with invalid cache after retry.");
										cacheStore.clear(platform);
										applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
									}
									return;
								}
								// A new ETag from the response replaces the cached one, and the
								// old one is kept if the header is absent; the entry is saved
								// again with the same body and a fresh time in epoch seconds, e.g.
								// 12,345 ms becomes 12.
								String etagFromResponse = requestBuilder.headerValue(response, "ETag");
								if (TextUtils.isEmpty(etagFromResponse)) {
									etagFromResponse = cacheEntry.etag;
								}
								cacheStore.save(platform, new ClientAppConfigCache.Entry(
										etagFromResponse,
										cacheEntry.body,
										System.currentTimeMillis() / 1000L));
								// fromCache is true here because the config came from the cached
								// body, not from this response.
								applyConfig(core, config, platform, true, ClientAppConfigLoadState.LOADED);
								return;
							}

							// Reached when no usable entry was sent, for example on the retry,
							// which passes a null entry; the persisted entry is read again and
							// reused if its body parses.
							ClientAppConfigCache.Entry latestCacheEntry = cacheStore.load(platform);
							if (latestCacheEntry != null && !TextUtils.isEmpty(latestCacheEntry.body)) {
								JSONObject config = ClientAppConfigEvaluator.parseCachedConfig(latestCacheEntry.body);
								if (config != null) {
									GLog.w("ClientAppConfigManager", "[CAC] 304 without request cacheEntry. restored from persisted cache.");
									String etagFromResponse = requestBuilder.headerValue(response, "ETag");
										if (TextUtils.isEmpty(etagFromResponse)) {
											etagFromResponse = latestCacheEntry.etag;
										}
										cacheStore.save(platform, new ClientAppConfigCache.Entry(
												etagFromResponse,
												latestCacheEntry.body,
												System.currentTimeMillis() / 1000L));
										applyConfig(core, config, platform, true, ClientAppConfigLoadState.LOADED);
										return;
								}
							}

							// retryWithoutEtag limits this to one extra request, and the retry
							// passes a null entry, so it cannot loop back through the cached path.
							if (!retryWithoutEtag) {
								GLog.w("ClientAppConfigManager", "[CAC] 304 without cache. retry without ETag.");
								requestConfig(core, platform, cacheStore, null, true);
								return;
							}

							GLog.w("ClientAppConfigManager", "[CAC] 304 without cache after retry.");
							cacheStore.clear(platform);
							applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
							return;
						}

						// Any status other than 200 or 304, e.g. 404 or 500, clears the cache and
						// fails the load.
						if (statusCode != 200) {
							GLog.w("ClientAppConfigManager", "[CAC] unexpected status=" + statusCode);
							cacheStore.clear(platform);
							applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
							return;
						}

						// An empty body, or one that parseValidatedRawConfig rejects, is a failure
						// even with status 200.
						if (TextUtils.isEmpty(body)) {
							GLog.w("ClientAppConfigManager", "[CAC] empty response body.");
							cacheStore.clear(platform);
							applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
							return;
						}

						JSONObject config = ClientAppConfigEvaluator.parseValidatedRawConfig(body);
						if (config == null) {
							GLog.w("ClientAppConfigManager", "[CAC] invalid response body.");
							cacheStore.clear(platform);
							applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
							return;
						}

						// A missing ETag header falls back to the entry sent with the request; on
						// the retry that entry is null, so the saved ETag is null.
						String responseEtag = requestBuilder.headerValue(response, "ETag");
						if (TextUtils.isEmpty(responseEtag)) {
							responseEtag = (cacheEntry == null) ? null : cacheEntry.etag;
						}
						// The raw body, not the parsed object, is persisted, so a later 304 can
						// parse it again with parseCachedConfig.
						cacheStore.save(platform, new ClientAppConfigCache.Entry(
								responseEtag,
								body,
								System.currentTimeMillis() / 1000L));
						applyConfig(core, config, platform, false, ClientAppConfigLoadState.LOADED);
					}
				});
			}
		}, ClientAppConfigConstants.REQUEST_TIMEOUT_MILLIS);
	}

	/**
	 * キャッシュを破棄し、ロード失敗として反映する。
	 */
	public final void failLoad(Core core, ClientAppConfigCache cacheStore, String platform) {
		// Used for failures before any request is sent: drops the platform cache and resolves
		// waiters as FAILED with an empty config.
		cacheStore.clear(platform);
		applyConfig(core, new JSONObject(), platform, false, ClientAppConfigLoadState.FAILED);
	}

	/**
	 * 設定をメモリに反映し、待機者への通知とイベントのディスパッチを行う。
	 */
	public final void applyConfig(Core core, JSONObject config, String platform,
			boolean fromCache, ClientAppConfigLoadState loadState) {
		// Config and state are stored before waiters are completed, so a listener that reads
		// values in its callback sees this config.
		store.update(config, platform);
		store.setLoadState(loadState);

		boolean shouldEnable = false;
		// The support flag is evaluated only for a LOADED config, from the object under
		// GAMELIB_SUPPORT_FLAG_ENABLED_KEY and the device id; SKIPPED and FAILED always turn it
		// off.
		if (loadState == ClientAppConfigLoadState.LOADED) {
			JSONObject featureFlag = config.optJSONObject(ClientAppConfigConstants.GAMELIB_SUPPORT_FLAG_ENABLED_KEY);
			String deviceId = (core == null) ? "" : core.getDeviceId();
			shouldEnable = ClientAppConfigEvaluator.boolValue(featureFlag, (deviceId == null) ? "" : deviceId);
		}
		GLDev.setClientAppConfigSupportFlagEnabled(shouldEnable);

		// Clearing the flag on both success and failure paths lets the next start begin a new
		// fetch.
		synchronized (stateLock) {
			loading = false;
		}

		// Waiters are completed before the ready message is dispatched.
		completeAwaiters(loadState);

		JSONObject payload = new JSONObject();
		try {
			payload.put("config", config);
			payload.put("platform", (platform == null) ? "" : platform);
			// cache_hit and from_cache are true only on the two 304 paths that reuse a cached body.
			payload.put("cache_hit", fromCache);
			payload.put("from_cache", fromCache);
		} catch (JSONException ignore) {
			// If building the payload fails, an empty JSON object is dispatched instead, so the
			// ready message is still sent.
			payload = new JSONObject();
		}

		MessageDispatcher.getInstance().dispatch(
				ClientAppConfigConstants.MESSAGE_CODE_READY,
				payload.toString());
	}

	/**
	 * ロード状態が確定していれば即時に通知し、未確定なら待機リストに登録してタイムアウトを設定する。
	 */
	public final void enqueueAwait(long timeoutMillis, ClientAppConfigAwaitListener listener) {
		// A final state answers at once; LOADING, null or any other unsettled state falls through
		// to waiting.
		ClientAppConfigAwaitState currentState = toAwaitState(store.getLoadState());
		if (currentState != null) {
			notifyAwaitListener(listener, currentState);
			return;
		}

		// A zero or negative timeout with no final state reports TIMEOUT without queueing.
		if (timeoutMillis <= 0) {
			notifyAwaitListener(listener, ClientAppConfigAwaitState.TIMEOUT);
			return;
		}

		final AwaitWaiter waiter = new AwaitWaiter(listener);
		int timeoutInt;
		// The state is checked again under waitersLock before adding, so a completion between the
		// first check and here is not missed by a waiter that would then wait for nothing.
		synchronized (waitersLock) {
			currentState = toAwaitState(store.getLoadState());
			if (currentState != null) {
				notifyAwaitListener(listener, currentState);
				return;
			}
			waiters.add(waiter);
			// Timeouts above Integer.MAX_VALUE are clamped because the delayed call takes an int,
			// e.g. 3,000,000,000 ms becomes 2,147,483,647 ms.
			timeoutInt = (timeoutMillis > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) timeoutMillis;
		}

		// The timeout is scheduled outside the lock; if completeAwaiters finishes the waiter
		// first, its done flag makes this a no-op.
		MainThreadInvoker.runDelayedAsync(new Runnable() {
			@Override
			public void run() {
				onAwaitTimeout(waiter);
			}
		}, timeoutInt);
	}

	/**
	 * タイムアウト時にまだロード中であれば、待機者に TIMEOUT を通知する。
	 */
	private void onAwaitTimeout(AwaitWaiter waiter) {
		ClientAppConfigAwaitListener timeoutListener = null;

		synchronized (waitersLock) {
			// Already completed by completeAwaiters, so no second notification.
			if (waiter.done) {
				return;
			}

			// TIMEOUT is reported only while the store is still LOADING; in any other state the
			// waiter stays queued for completeAwaiters.
			if (store.getLoadState() == ClientAppConfigLoadState.LOADING) {
				waiter.done = true;
				waiters.remove(waiter);
				timeoutListener = waiter.listener;
			}
		}

		// The listener is invoked outside the lock, directly on the thread that runs this delayed
		// task, not through notifyAwaitListener.
		if (timeoutListener != null) {
			timeoutListener.onComplete(ClientAppConfigAwaitState.TIMEOUT);
		}
	}

	/**
	 * 待機中のリスナーにロード結果を通知する。
	 */
	public final void completeAwaiters(ClientAppConfigLoadState loadState) {
		ClientAppConfigAwaitState completeState = toAwaitState(loadState);
		// LOADING or null is not a final result, so the waiters stay queued.
		if (completeState == null) {
			return;
		}

		ArrayList<ClientAppConfigAwaitListener> notifyWaiters = new ArrayList<ClientAppConfigAwaitListener>();
		// Listeners are collected and the list cleared under the lock, then notified after it is
		// released, so listener code does not run while waitersLock is held.
		synchronized (waitersLock) {
			for (AwaitWaiter waiter : waiters) {
				if (waiter.done) {
					continue;
				}
				waiter.done = true;
				notifyWaiters.add(waiter.listener);
			}
			waiters.clear();
		}

		for (ClientAppConfigAwaitListener waiter : notifyWaiters) {
			notifyAwaitListener(waiter, completeState);
		}
	}

	/**
	 * メインスレッドでリスナーに状態を通知する。
	 */
	public static void notifyAwaitListener(final ClientAppConfigAwaitListener listener, final ClientAppConfigAwaitState state) {
		MainThreadInvoker.runAsync(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(state);
			}
		});
	}

	/**
	 * ロード状態を待ち受け結果に変換する。確定していない場合は null を返却する。
	 */
	public static ClientAppConfigAwaitState toAwaitState(ClientAppConfigLoadState loadState) {
		if (loadState == null) {
			return null;
		}

		// LOADING and any other value map to null, which callers read as not yet settled; TIMEOUT
		// is never produced here.
		switch (loadState) {
			case LOADED:
				return ClientAppConfigAwaitState.LOADED;
			case SKIPPED:
				return ClientAppConfigAwaitState.SKIPPED;
			case FAILED:
				return ClientAppConfigAwaitState.FAILED;
			default:
				return null;
		}
	}

	/**
	 * キーの値を文字列で返却する。文字列値が空の場合は boolean 値が true なら "true" を返却する。
	 */
	private void deliverValue(CallbackListener<String> callback, String key, Core core, ClientAppConfigAwaitState state) {
		// A key with no string value but a true boolean is answered as "true", and a null string
		// becomes empty, so the callback always gets a non-null value.
		String value = stringValue(key, core);
		if (TextUtils.isEmpty(value) && boolValue(key, core)) {
			value = "true";
		}
		if (value == null) {
			value = "";
		}
		callback.onSuccess(value);
	}
}
