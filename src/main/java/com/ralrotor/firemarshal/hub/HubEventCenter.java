/*
 * Connects the app to a hub's event service over Thrift in both directions. A local
 * EventSubscriber server runs on a port the system picks, so the hub can push events to the app. A
 * client socket to the hub's EventServer registers that server, subscribes to event names and
 * fires events. startListening waits for both sides, registers once and replays every event that
 * still has observers. Incoming events, subscription changes and fired events run on the single
 * thriftExecutor thread, and stop tears both sides down so that the next call builds them again.
 */
package com.ralrotor.firemarshal.hub;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.TSimpleStoppableServer;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.ralrotor.firemarshal.thrift.BoundTSocket;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;
import com.ralrotor.firemarshal.thrift.generated.eventd.EventServer;
import com.ralrotor.firemarshal.thrift.generated.eventd.EventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import rx.Observable;

import timber.log.Timber;

public class HubEventCenter implements EventSubscriber.Iface, TSimpleStoppableServer.Callback {

	public static final boolean VERBOSE = false;

	/**
	 * Created on the first getSharedInstance call and holding the application context rather than
	 * the caller's context.
	 */
	private static HubEventCenter hubEventCenter;
	private Context context;
	/**
	 * One thread, so dispatching, subscribing and unsubscribing, which all read or change the
	 * unsynchronized subscribedEvents map and the client, run one at a time.
	 */
	private static final Executor thriftExecutor = Executors.newSingleThreadExecutor();

	private BoundTSocket clientSocket;

	private EventServer.Client client;

	private TServer server;
	/**
	 * Maps each event name to its local observers. subscribeToEvent treats an empty list as
	 * needing a hub subscribe call, and startListening skips empty lists when it replays
	 * subscriptions.
	 */
	private HashMap<String, List<HubEventObserver>> subscribedEvents = new HashMap<>();
	/**
	 * Holds the id returned by addSubscriber. Only a value above zero counts as registered; both
	 * the initial 0 and the -1 set by stop make startListening register again.
	 */
	private int subscriberId;
	/**
	 * Holds the actual port of the local server, sent to the hub in addSubscriber so it can call
	 * back.
	 */
	private int localHostPort;

	/**
	 * Guards creation and teardown of the server and of the client so that concurrent callers and
	 * stop see one consistent instance.
	 */
	private final Object startServerLock = new Object();
	private final Object getClientLock = new Object();

	public static HubEventCenter getSharedInstance(@NonNull Context context) {
		if (hubEventCenter == null) {
			hubEventCenter = new HubEventCenter(context.getApplicationContext());
		}
		return hubEventCenter;
	}

	private HubEventCenter(@NonNull Context context) {
		Timber.d("Construct HubEventCenter");
		this.context = context;
	}


	/**
	 * Emits the existing server if there is one; otherwise it builds one, starts it and records
	 * its port, all under startServerLock.
	 */
	private Observable<TServer> startServer() {

		return Observable.just(true).observeOn(com.ralrotor.firemarshal.rx.Schedulers.background)
				.flatMap(ignored -> {
					synchronized(startServerLock) {
						if (server != null) {
							return Observable.just(server);
						} else {
							TServerSocket serverSocket;
							try {
								serverSocket = new TServerSocket(0); // let system pick an available port
								server = new TSimpleStoppableServer(new TServer.Args(serverSocket)
										.processor(new EventSubscriber.Processor<HubEventCenter>(this)),
										this);
								server.serve();
								// Port 0 only asks for any free port, so the real number can be
								// read only from the bound socket.
								localHostPort = serverSocket.getServerSocket().getLocalPort();
								Timber.d("Started EventSubscriber server on port %d", localHostPort);
								return Observable.just(server);
							} catch (TTransportException e) {
								Timber.d("startServer returning error");
								return Observable.error(e);
							}
						}
					}
				});
	}

	/**
	 * Waits for the first primary-hub WiFi connection, then reuses the cached client or opens a
	 * new socket to the hub.
	 */
	private Observable<EventServer.Client> getClient() {
		return HubManager.getSharedInstance(context).observePrimaryHubWiFiConnection().first()
				.observeOn(com.ralrotor.firemarshal.rx.Schedulers.background)
				.flatMap((ignored) -> {
					synchronized (getClientLock) {
						if (client != null) {
							return Observable.just(client);
						}
						HubWifiManager wifiManager = HubWifiManager.getSharedInstance(context);
						// The socket is bound to the hub WiFi network, so traffic to the hub at
						// port 36331 goes over that network.
						clientSocket = new BoundTSocket(HubLogManager.host, 36331,
								wifiManager.getWifiNetwork());

						TBinaryProtocol protocol = new TBinaryProtocol(clientSocket);
						try {
							clientSocket.open();
							client = new EventServer.Client.Factory().getClient(protocol);
							return Observable.just(client);
						} catch (TTransportException e) {
							return Observable.error(e);
						}
					}
				});
	}

	/**
	 * zip needs both the local server and the hub client before it continues; only the client is
	 * passed on. Registration and replay happen once per connection and are skipped while
	 * subscriberId is positive.
	 */
	private Observable<Integer> startListening() {
			return Observable.zip(startServer(),
					getClient(), (server, client) -> client)
					.observeOn(rx.schedulers.Schedulers.from(thriftExecutor))
					.flatMap(eventClient -> {
						boolean alreadySubscribed = subscriberId > 0 ? true : false;
						if (alreadySubscribed) {
							return Observable.just(subscriberId);
						} else {
							boolean success = false;
							try {
								WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
								// WifiManager gives the IPv4 address as an int, which is turned
								// into a string for the hub to call back.
								String myIpAddress = HubWifiManager.stringifyIpAddress(wm.getConnectionInfo().getIpAddress());
								subscriberId = eventClient.addSubscriber(myIpAddress, localHostPort);
								Timber.d("EventServer.Client subscribed local server (%s:%d) with subscriberId %d",
										myIpAddress, localHostPort, subscriberId);

								// After a reconnect, this replays the hub subscriptions for events
								// that still have observers, so that callers don't have to
								// subscribe again.
								for (String event : subscribedEvents.keySet()) {
									List<HubEventObserver> observers = subscribedEvents.get(event);
									if (observers != null && !observers.isEmpty()) {
										success = eventClient.subscribe(subscriberId, event);
										if (success) {
											Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "SubscribedToEvent", event);
										} else {
											Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "FailedToUnsubscribeFromEvent", event);
										}

										Timber.d("EventServer.Client subscribed to event %s with success %b", event, success);
									}
								}
								return Observable.just(subscriberId);
							} catch (TException e) {
								Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "FailedToUnsubscribeFromEvent", "n/a");
								Timber.e(e, "Failed to subscribe to Hub Events");
								// Tearing everything down makes the next startListening build a
								// fresh server, client and registration.
								stop();
								return Observable.error(e);
							}
						}
					});
	}

	public void stopListening() {
		Timber.d("stopListening");
		stop();
	}

	/**
	 * retry(1) reruns the whole chain, including startListening, once after any error.
	 */
	public void subscribe(@NonNull String event, @NonNull HubEventObserver observer) {
		Timber.d("subscribe to '%s' event", event);
		startListening()
				.observeOn(rx.schedulers.Schedulers.from(thriftExecutor))
				.flatMap(ignored -> subscribeToEvent(event, observer))
				.retry(1)
				.subscribe(
						subscribedEvent -> Timber.d("Subscribed to '%s' event", subscribedEvent),
						err -> Timber.e(err, "Failed to subscribe to '%s' event", event));
	}

	/**
	 * concatMapDelayError subscribes the events one at a time and keeps going past a failure, then
	 * reports the error at the end. A retry then passes again over the list, where events that
	 * already hold this observer just return.
	 */
	public void subscribe(@NonNull List<String> events, @NonNull HubEventObserver observer) {
		Timber.d("subscribe to '%s' events", events);
		startListening()
				.observeOn(rx.schedulers.Schedulers.from(thriftExecutor))
				.flatMap(ignored -> Observable.from(events))
				.concatMapDelayError(event -> subscribeToEvent(event, observer))
				.retry(1)
				.subscribe(
						event -> Timber.d("Subscribed to '%s' event", event),
						err -> Timber.e(err, "Failed to subscribe to '%s' event", events));
	}

	/**
	 * Only the first observer of an event causes a hub subscribe call, and that observer is added
	 * only if the hub accepts. Example: A subscribes to "x": the list is empty, the hub accepts,
	 * and the list becomes [A]. B subscribes to "x": no hub call, and the list becomes [A, B]. A
	 * subscribes to "x" again: the list stays the same.
	 */
	private Observable<String> subscribeToEvent(String event, HubEventObserver observer) {
		if (!subscribedEvents.containsKey(event)) {
			subscribedEvents.put(event, new ArrayList<>()); // create a new ArrayList of observers for this event
		}

		List<HubEventObserver> existingObservers = subscribedEvents.get(event);

		if (existingObservers.size() == 0) {

			try {
				boolean success = client.subscribe(subscriberId, event);
				if (success) {
					subscribedEvents.get(event).add(observer); // add observer to the list for this event
					Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "SubscribedToEvent", event);
					return Observable.just(event);
				} else {
					Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "FailedToUnsubscribeFromEvent", event);
					return Observable.error(new Throwable("subscribeEvent indicated failure"));
				}
			} catch (TException e) {
				stop();
				Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "FailedToUnsubscribeFromEvent", "n/a");
				return Observable.error(e);
			}
		} else {
			if (!existingObservers.contains(observer)) {
				subscribedEvents.get(event).add(observer);
			}
			return Observable.just(event);
		}
	}

	/**
	 * Queued on thriftExecutor so that it runs in order with dispatching and subscribing.
	 */
	public void unsubscribe(@NonNull String event, @NonNull HubEventObserver observer) {
		rx.schedulers.Schedulers.from(thriftExecutor).createWorker().schedule(() -> unsubscribeFromEvent(event, observer));
	}

	public void unsubscribe(@NonNull List<String> events, @NonNull HubEventObserver observer) {
		Observable.from(events)
				.observeOn(rx.schedulers.Schedulers.from(thriftExecutor))
				.subscribe(event -> unsubscribeFromEvent(event, observer),
						throwable ->
								Timber.d("Failed to unsubscribe events %s", events));
	}

	/**
	 * Removes the observer from the local list only and makes no call to the hub. It also drops a
	 * stored alert for the same event name.
	 */
	private void unsubscribeFromEvent(String event, HubEventObserver observer) {
		if (!subscribedEvents.containsKey(event)) {
			Timber.w("unsubscribe() called for event '%s' with no current subscription", event);
		} else {
			if (lastAlertEvent != null && lastAlertEvent.event.equals(event)) {
				lastAlertEvent = null;
			}
			// remove matches by the observer's UUID through equals.
			boolean unsubscribed = subscribedEvents.get(event).remove(observer);
			Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "UnsubscribedFromEvent", event);
			Timber.d("Unsubscribed observer from %s with success %b", event, unsubscribed);
		}
	}

	/**
	 * Makes sure the app is registered, then sends the event. A transport error tears down the
	 * connection and the chain is retried once.
	 */
	public void fireEvent(@NonNull String event, Map<String, CompositeValue> userInfo) {
		startListening()
				.observeOn(rx.schedulers.Schedulers.from(thriftExecutor))
				.flatMap(ignored -> {
					try {
						client.fireEvent(event, userInfo);
						return Observable.just(true);
					} catch (TException e) {
						stop();
						return Observable.error(e);
					}
				})
				.retry(1)
				.subscribe(
						success -> {},
						err -> Timber.e(err, "Failed to fire '%s' event", event));
	}

	/**
	 * Runs later on a background worker, so callers return before teardown. subscribedEvents is
	 * kept so that the next startListening can replay it.
	 */
	private void stop() {
		com.ralrotor.firemarshal.rx.Schedulers.background.createWorker().schedule(() -> {
			Timber.d("stop");
			Analytics.getSharedInstance().logEventCount();
			synchronized (startServerLock) {
				subscriberId = -1;
				if (server != null) {
					server.stop();
					server = null;
				}
			}
			synchronized (getClientLock) {
				if (clientSocket != null) {
					clientSocket.close();
					clientSocket = null;
					client = null;
				}
			}
		});
	}

	@Override // Iface
	public boolean hello() throws TException {
		return true;
	}

	@Override // Iface
	public void handleEvent(String event, Map<String, CompositeValue> userInfo) throws TException {
		// Moved off the Thrift server thread onto thriftExecutor, so observers run one after
		// another and in order with subscription changes.
		thriftExecutor.execute(() -> {
			List<HubEventObserver> existingObservers = subscribedEvents.get(event);
			// These three event names are stored as the last alert before the observers are
			// called.
			if (event.equals("visiond.alert") || event.equals("visiond.alert.audio.played") || event.equals("visiond.overheated")) {
				lastAlertEvent = new AlertEvent(event, userInfo);
			}
			Analytics.getSharedInstance().countEvent(event);
			for (HubEventObserver observer : existingObservers) {
				observer.handleEvent(event, userInfo);
			}
		});
	}

	/**
	 * Holds the most recent alert-type event received. It is cleared when an observer unsubscribes
	 * from that same event name.
	 */
	private AlertEvent lastAlertEvent = null;

	public AlertEvent getLastAlertEvent() {
		return lastAlertEvent;
	}

	public class AlertEvent {
		public AlertEvent(String event, Map<String, CompositeValue> userInfo) {
			this.event = event;
			this.userInfo = userInfo;
		}
		public String event;
		public Map<String, CompositeValue> userInfo;
	}


	@Override // TSimpleStoppableServer.Callback
	public void restartAfterException() {
		Analytics.logSubscriptionEvent(Analytics.EventType.EventSubscription, "SubscriptionError", "n/a");
		Timber.d("something happened to the event server/client, try to restart them");
		stopListening();
		startListening()
					.subscribeOn(com.ralrotor.firemarshal.rx.Schedulers.background)
					.observeOn(rx.schedulers.Schedulers.from(thriftExecutor))
					.subscribe(
									subscriberId -> {},
									throwable -> Timber.e(throwable, "exception thrown while trying to restart event server"));
	}

	/**
	 * Each instance gets its own random UUID, and equality compares only that UUID, so list
	 * contains and remove match just the same instance.
	 */
	public static abstract class HubEventObserver {
		private UUID uuid = UUID.randomUUID();

		abstract public void handleEvent(String event, Map<String, CompositeValue> userInfo);

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			HubEventObserver that = (HubEventObserver) o;
			return uuid.equals(that.uuid);
		}

		@Override
		public int hashCode() {
			return uuid.hashCode();
		}
	}

}
