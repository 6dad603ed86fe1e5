/*
 * Keeps an ordered queue of in-app messages, merged from a bundled asset file and from a server
 * response, plus a set of message ids the user has already seen; both are saved to app preferences
 * as JSON. restoreState must run first: it reloads the saved queue and seen ids and then merges
 * the asset messages. getRemoteMessagesAsync hands a server fetch to the online worker, which
 * merges the response and saves. getFirstMessage reads the head of the queue, and
 * removeSeenMessage moves an id into the seen set and saves. messageQueue and seenList are each
 * guarded by locking on the collection itself.
 */
package com.quameto.android.solitaires;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public enum CommunicationTube {
	communicationTube;

	/**
	 * Keyed by message id; the stored message objects have their id field nulled once queued, so
	 * the key is the only copy of the id.
	 */
	private final QueueMap messageQueue       = new QueueMap();
	/**
	 * Ids starting with "-" are kept here but left out of the seen list sent to the server.
	 */
	private final HashSet<String> seenList    = new HashSet<>();

	private final Gson gson                   = new Gson();

	public enum ContentType {
		text, html, spanned
	}

	static class localized {
		ContentType format;
		String language;
		String content;
	}

	static class message {
		String id;
		String tint;
		int version;
		ArrayList<localized> localizations;

		/**
		 * Transient, so Gson neither saves nor restores it; it only marks entries refreshed by the
		 * batch being merged.
		 */
		transient boolean renewed = false;
		/**
		 * Records which loader added the entry, so a batch from one source prunes only entries of
		 * that same source.
		 */
		SourceType source;
	}

	static class messagesList {
		ArrayList<message> messages;
	}

	@Keep
	class request {
		final String game = "queenie";
		final String platform = "android";
		final String device_id = DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
		/**
		 * Read when the request is built, so it reflects the consent flags at send time.
		 */
		final boolean dnt = D.GDPR_IGC_RESTRICTION;
		final ArrayList<String> seen = new ArrayList<>();
		final int code_version = 1958;

		private request() {
			synchronized (seenList) {
				for (String item : seenList) {
					if (!item.startsWith("-"))
						seen.add(item);
				}
			}
		}
	}

	/**
	 * Also re-posted on the main thread by the fetch runnable below to retry after an IOException.
	 */
	public final Runnable getRemoteMessagesAsync = () -> {
		CardGameApplication.OnlineWorker.onlineWorker.postponeTask(this.getRemoteMessagesRunnable);
		CardGameApplication.OnlineWorker.onlineWorker.executePostponedTasksAsync();
	};

	/**
	 * Only an IOException schedules a retry, 60 seconds later; any other failure is reported and
	 * dropped, and the queue is saved only after a successful merge.
	 */
	private final Runnable getRemoteMessagesRunnable = () -> {
		try {
			populateQueueFromServer();
		} catch (IOException e) {
			//retry
			DeviceInfoUtils.getMainThreadHandler().postDelayed(getRemoteMessagesAsync, 60_000L);
			return;
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("getRemoteMessages failed; no retry", e);
			return;
		}

		saveQueueObjects();
	};

	/**
	 * The order matters: seen ids must be loaded before the asset merge so already-seen asset
	 * messages are filtered, and the restored queue must be present so the asset batch can prune
	 * stale asset entries from it.
	 */
	public void restoreState() {
		LinkedHashMap<String, message> savedQueue = restoreSavedQueue();
		if (savedQueue != null) {
			synchronized (messageQueue) {
				messageQueue.putAll(savedQueue);
			}
		}

		HashSet<String> savedList = restoreSavedSeenList();
		if (savedList != null) {
			synchronized (seenList) {
				seenList.addAll(savedList);
			}
		}

		populateQueueFromAssets();
	}

	/**
	 * Returns null when the queue is empty; otherwise the first entry in access order.
	 */
	public Map.Entry<String, message> getFirstMessage() {
		synchronized (messageQueue) {
			return messageQueue.isEmpty() ? null : messageQueue.entrySet().iterator().next();
		}
	}

	public void removeSeenMessage(String key) {
		synchronized (seenList) {
			seenList.add(key);
		}

		synchronized (messageQueue) {
			messageQueue.remove(key);
		}

		// Saving runs on its own thread so the caller does not wait on JSON serialization.
		new Thread(this::saveQueueObjects, "Solitaire.saveQueueObjects").start();
	}

	static class QueueMap extends LinkedHashMap<String, message> {
		QueueMap() {
			// accessOrder is true, so a put or get on an existing key moves that entry to the end,
			// and iteration starts from the least recently touched entry.
			super(4, 0.75f, true);
		}
	}

	enum SourceType { assets, remote }

	/**
	 * Removes invalid localizations from the message in place as a side effect. Skips when the
	 * version is not 1 or no "eng" entry survives; for entries with a null format, language "en"
	 * and language "eng", the first two are removed and the message is kept.
	 */
	private boolean toSkip(@NonNull message value) {
		if(value.version != 1)
			return true;

		boolean phraseIsPresent = false;
		for (Iterator<localized> it = value.localizations.iterator(); it.hasNext(); ) {
			localized phrase = it.next();
			if (phrase.format == null) {
				AdWhirlUtil.NonFatalError.collectReport("Ignored invalid format for message (" + value.id + "), language " + phrase.language);
				it.remove();
			} else if (phrase.language == null || phrase.language.length() != 3) {
				AdWhirlUtil.NonFatalError.collectReport("Ignored invalid language " + phrase.language + " for message (" + value.id + ")");
				it.remove();
			} else if (phrase.language.equals("eng")) {
				phraseIsPresent = true;
			}
		}
		if( !phraseIsPresent ) {
			AdWhirlUtil.NonFatalError.collectReport("Message (" + value.id + ") has no required eng entry. Skipped");
		}
		return !phraseIsPresent;
	}

	/**
	 * Three passes: reject messages that are seen or invalid, put the rest into the queue and mark
	 * them renewed, then prune. For example, with remote A and B and asset C queued, a remote
	 * batch holding only A keeps A and C and removes B.
	 */
	private void addMessagesFromJsonArray(String json, SourceType source) {
		try {
			messagesList data = gson.fromJson(json, messagesList.class);
			if(data==null)
				return;

			synchronized (seenList) {
				for (message item : data.messages) {
					// Short-circuit means toSkip, and its pruning of localizations, runs only for
					// unseen messages.
					if (!seenList.contains(item.id) && !toSkip(item))
						continue;

					// A null id marks the message as rejected for the second pass.
					item.id = null;
				}
			}

			synchronized (messageQueue) {
				for (message item : data.messages) {
					if (item.id != null) {
						messageQueue.put(item.id, item);

						// set transient marker for post-cleaning
						item.id = null;
						item.renewed = true;
						item.source = source;
					}
				}

				for (Iterator<message> it= messageQueue.values().iterator();it.hasNext();) {
					message item = it.next();
					// The version check also drops restored entries that no longer pass, whatever
					// their source.
					if ((!item.renewed && item.source == source) || item.version != 1 ) {
						it.remove();
					} else {
						// cleared for the next batch's pruning
						item.renewed = false;
					}
				}

			}
		} catch (Throwable e) {
			// Any exception, including a missing messages array, lands here; the raw JSON is
			// logged with the report.
			AdWhirlUtil.NonFatalError.fabricLog("JSON", json);
			AdWhirlUtil.NonFatalError.collectReport("failed to parse JSON structure", e);
		}
	}

	private void populateQueueFromAssets() {
		// A missing asset throws IOException, which leaves the queue unchanged.
		try (InputStream input = CardGameApplication.getAppContext().getAssets().open("communication_tube_entries")) {
			addMessagesFromJsonArray(AdWhirlUtil.streamToString(input), SourceType.assets);
		} catch (IOException ignored) {
		}
	}

	private void populateQueueFromServer() throws Throwable {
		String messagesUrl = "https://cardgames.example/messages";
		// The request is built here, so its device id, dnt flag and seen ids are read at the
		// moment of sending.
		addMessagesFromJsonArray(AdWhirlUtil.serverPost(messagesUrl, gson.toJson(new request())), SourceType.remote);
	}

	private HashSet<String> restoreSavedSeenList() {
		// Gson returns null for a null string, so with nothing saved this returns null and
		// restoreState skips it.
		return gson.fromJson(CardGameApplication.getAppPrefs().getRawPrefs().getString("notification_seen_ids", null), new TypeToken<HashSet<String>>() { }.getType());
	}

	private LinkedHashMap<String, message> restoreSavedQueue() {
		return gson.fromJson(CardGameApplication.getAppPrefs().getRawPrefs().getString("notifications_queue", null), new TypeToken<LinkedHashMap<String, message>>() { }.getType());
	}

	/**
	 * Each collection is serialized under its own lock, and both keys are written in one editor
	 * apply.
	 */
	private void saveQueueObjects() {
		String queueString;
		synchronized (messageQueue) {
			queueString = gson.toJson(messageQueue);
		}

		String seenString;
		synchronized (seenList) {
			seenString = gson.toJson(seenList);
		}

		CardGameApplication.getAppPrefsEditor()
				.putString("notifications_queue", queueString)
				.putString("notification_seen_ids", seenString)
				.apply();
	}
}
