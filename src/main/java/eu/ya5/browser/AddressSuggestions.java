/*
 * Fills the address field's dropdown with suggestions. Each request() bumps a revision counter,
 * cancels earlier work, and shows local direct-entry, bookmark and history items at once. Then, if
 * policy allows and no cached result exists, it schedules a debounced lookup on a single
 * background thread. Results come back to the main thread through ui.post. They are shown only
 * while valid() still holds, that is, while the revision, text, focus and activity state are
 * unchanged, so stale answers are dropped. blur() invalidates pending work, and dispose() ends the
 * instance for good.
 */
package eu.ya5.browser;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressSuggestions {
    /**
     * target is the URL opened on selection and the de-duplication key in local() and merge().
     * toString() returns the title, which ArrayAdapter uses as the item's text.
     */
    static final class Item {
        final String title, detail, target;
        Item(String title, String detail, String target) { this.title = title; this.detail = detail; this.target = target; }
        @Override public String toString() { return title; }
    }

    final MainActivity activity;
    final MainActivity.AddressEntry field;
    final ArrayAdapter<Item> adapter;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Access-ordered map (third argument true), so get() refreshes an entry; removeEldestEntry
     * then evicts the least recently used entry once the map exceeds 24 entries.
     */
    final LinkedHashMap<String, List<String>> cache = new LinkedHashMap<String, List<String>>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) { return size() > 24; }
    };
    Runnable delayed;
    Future<?> pending;
    /**
     * Written by the network thread in fetch() and read on the main thread to disconnect it, hence
     * volatile.
     */
    volatile HttpURLConnection connection;
    /**
     * Captured by each scheduled step and compared in valid(). Any later request() or blur()
     * increments it, turning every older callback into a no-op.
     */
    int revision;
    boolean disposed;

    AddressSuggestions(MainActivity activity, MainActivity.AddressEntry field) {
        this.activity = activity; this.field = field;
        adapter = new ArrayAdapter<Item>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>()) {
            // Builds a new two-line row on every call, ignoring the recycled view. The detail
            // ellipsizes in the middle, so both the start and end of a long URL stay visible.
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
                row.setMinimumHeight(activity.dp(54));
                Item item = getItem(position);
                TextView title = new TextView(activity), detail = new TextView(activity);
                title.setText(item.title); title.setTextSize(16); title.setTextColor(activity.WHITE); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
                detail.setText(item.detail); detail.setTextSize(12); detail.setTextColor(0xffd5e2f0); detail.setSingleLine(true); detail.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(detail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setContentDescription(item.title + ". " + item.detail);
                return row;
            }
        };
        this.field.setAdapter(adapter); this.field.setThreshold(1); this.field.setDropDownAnchor(this.field.getId());
        this.field.setDropDownBackgroundDrawable(suggestionBackground()); this.field.setDropDownVerticalOffset(this.activity.dp(4));
        this.field.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.field.setOnItemClickListener((parent, view, position, id) -> choose(position));
        // Keeps the dropdown as wide as the field after layout changes; zero-width passes are
        // skipped.
        this.field.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { int width = right - left; if (width > 0) this.field.setDropDownWidth(width); });
    }

    Drawable suggestionBackground() { GradientDrawable shape = new GradientDrawable(); shape.setColor(0xff14283c); shape.setCornerRadius(activity.dp(12)); shape.setStroke(activity.dp(1), 0xff6485a3); return shape; }

    void request(String rawInput, boolean immediate) {
        // Suggestions are only produced while the field has focus or the inline keyboard is shown.
        if (disposed || (!field.hasFocus() && !activity.inlineKeyboardVisible())) return;
        // raw stays untrimmed because valid() compares it with the field's current text. immediate
        // forces an empty query, so only the local list is shown and no online lookup starts.
        int scheduledRevision = ++revision; String raw = rawInput == null ? "" : rawInput, query = immediate ? "" : raw.trim();
        if (delayed != null) ui.removeCallbacks(delayed);
        // Earlier scheduled, running and connected work is cancelled before the new local list is
        // shown, so it cannot overwrite it.
        if (pending != null) pending.cancel(true);
        HttpURLConnection active = connection; if (active != null) active.disconnect();
        show(local(query), raw, scheduledRevision);
        if (immediate || !SuggestionPolicy.onlineAllowed(query, activity.isPrivate(), activity.prefs.getBoolean("suggestions.online", true))) return;
        String cacheKey = SuggestionPolicy.fold(query);
        List<String> remote = cache.get(cacheKey);
        // A cache hit shows the merged list at once, with no network call.
        if (remote != null) { show(merge(local(query), remote), raw, scheduledRevision); return; }
        // Debounced: the online lookup only starts if the input stays unchanged for a moment.
        delayed = () -> { if (!valid(raw, scheduledRevision)) return; pending = network.submit(() -> { List<String> fresh = fetch(query); ui.post(() -> { if (!valid(raw, scheduledRevision)) return; if (!fresh.isEmpty()) cache.put(cacheKey, fresh); if (field.getListSelection() < 0) show(merge(local(query), fresh), raw, scheduledRevision); }); }); };
        // After 280 ms, fetch() runs on the network thread and its result is re-checked on the
        // main thread. Empty results are not cached. The list is not redrawn while a row is
        // highlighted (getListSelection() >= 0), though the cache is still filled.
        ui.postDelayed(delayed, 280);
    }

    /**
     * field == activity.address drops results for a field that is no longer the activity's address
     * entry; the text check drops results for input that has since changed.
     */
    boolean valid(String raw, int scheduledRevision) { return !disposed && revision == scheduledRevision && field == activity.address && (field.hasFocus() || activity.inlineKeyboardVisible()) && field.hasWindowFocus() && raw.equals(field.getText().toString()) && !activity.isFinishing(); }
    void show(List<Item> results, String raw, int scheduledRevision) {
        if (!valid(raw, scheduledRevision)) return;
        // Notification is switched off so clear() and addAll() cause a single
        // notifyDataSetChanged().
        adapter.setNotifyOnChange(false); adapter.clear(); adapter.addAll(results); adapter.notifyDataSetChanged();
        // Validated again inside the posted runnable, because focus or text may change before it
        // runs. The dropdown is dismissed when empty, and it is shown only while the field is
        // attached to a window.
        field.post(() -> { if (!valid(raw, scheduledRevision)) return; if (adapter.isEmpty()) field.dismissDropDown(); else if (field.getWindowToken() != null) { field.setDropDownWidth(field.getWidth()); field.clearListSelection(); field.showDropDown(); } });
    }

    /**
     * Orders the direct-entry item first, then bookmarks, then history, keyed by target so the
     * first occurrence wins. With a direct item, at most four bookmarks fit before the break at
     * five; history fills up to six. Bookmark order follows getAll(). History is skipped in
     * private mode, and malformed history JSON just leaves earlier results. Example: "wiki" that
     * is not address-like gives a search item titled "wiki".
     */
    List<Item> local(String query) {
        LinkedHashMap<String, Item> results = new LinkedHashMap<>(); query = query.trim();
        if (!query.isEmpty()) { boolean address = SuggestionPolicy.addressLike(query); String target = address ? BrowserInput.resolve(query) : SuggestionPolicy.searchUrl(query); if (target != null) results.put(target, new Item(address ? "Adresse öffnen" : query, address ? query : "Mit Google suchen", target)); }
        for (Map.Entry<String, ?> stored : activity.prefs.getAll().entrySet()) { if (!stored.getKey().startsWith("bookmark.")) continue; String url = stored.getKey().substring(9), title = String.valueOf(stored.getValue()); if (SuggestionPolicy.matches(query, title, url) && !results.containsKey(url)) results.put(url, new Item(title, "Lesezeichen · " + url, url)); if (results.size() >= 5) break; }
        if (!activity.isPrivate()) try { JSONArray history = new JSONArray(activity.prefs.getString("history", "[]")); for (int i = 0; i < history.length() && results.size() < 6; i++) { JSONObject entry = history.optJSONObject(i); if (entry == null) continue; String url = entry.optString("url"), title = entry.optString("title", url); if ((url.startsWith("https://") || url.startsWith("http://")) && SuggestionPolicy.matches(query, title, url) && !results.containsKey(url)) results.put(url, new Item(title, "Verlauf · " + url, url)); } } catch (Exception ignored) { }
        ArrayList<Item> ordered = new ArrayList<>(results.values()); return ordered.size() > 6 ? new ArrayList<>(ordered.subList(0, 6)) : ordered;
    }
    /**
     * Takes up to three local items, then remote suggestions until six, then the remaining local
     * items. Example: 4 local and 5 distinct remote give 3 local plus 3 remote, so the fourth
     * local item is dropped. Re-putting an existing key keeps its position.
     */
    List<Item> merge(List<Item> local, List<String> remote) { LinkedHashMap<String, Item> results = new LinkedHashMap<>(); for (Item value : local) { if (results.size() >= 3) break; results.put(value.target, value); } for (String suggestion : remote) { String target = SuggestionPolicy.searchUrl(suggestion); if (target != null && !results.containsKey(target)) results.put(target, new Item(suggestion, "Suchvorschlag · Google", target)); if (results.size() >= 6) break; } for (Item value : local) { if (results.size() >= 6) break; results.put(value.target, value); } return new ArrayList<>(results.values()); }
    /**
     * The bounds check ignores positions from a list that has since changed.
     */
    void choose(int position) { if (!disposed && position >= 0 && position < adapter.getCount()) { Item item = adapter.getItem(position); field.dismissDropDown(); activity.submitAddress(item.target); } }
    void blur() { revision++; if (delayed != null) ui.removeCallbacks(delayed); if (pending != null) pending.cancel(true); HttpURLConnection active = connection; if (active != null) active.disconnect(); field.dismissDropDown(); }
    /**
     * shutdownNow() interrupts the worker, which fetch() checks between reads; the instance cannot
     * be reused afterwards.
     */
    void dispose() { disposed = true; blur(); ui.removeCallbacksAndMessages(null); network.shutdownNow(); cache.clear(); }

    /**
     * Runs on the network thread and returns an empty list on any failure. Publishing connection
     * lets blur() disconnect it from the main thread, which makes the blocking read throw, and the
     * exception is swallowed.
     */
    List<String> fetch(String query) {
        ArrayList<String> results = new ArrayList<>(); HttpURLConnection queryConnection = null;
        try { URL url = new URL("https://suggestqueries.google.com/complete/search?client=firefox&hl=de&q=" + URLEncoder.encode(query, "UTF-8")); queryConnection = (HttpURLConnection) url.openConnection(); connection = queryConnection; queryConnection.setConnectTimeout(1800); queryConnection.setReadTimeout(1800); queryConnection.setUseCaches(false); queryConnection.setRequestProperty("User-Agent", "YA5WEB/0.7.4");
            if (queryConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return results;
            // The response body is capped at 64 KiB; an interrupted or oversized read yields no suggestions.
            ByteArrayOutputStream body = new ByteArrayOutputStream(); try (InputStream stream = queryConnection.getInputStream()) { byte[] buffer = new byte[2048]; int read; while ((read = stream.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted() || body.size() + read > 65536) return results; body.write(buffer, 0, read); } }
            // The reply is a JSON array whose element 1 holds the suggestion strings.
            JSONArray response = new JSONArray(new String(body.toByteArray(), "UTF-8")), values = response.optJSONArray(1); if (values == null) return results;
            // Keeps at most six values, skipping blank values and those of 160 characters or more.
            for (int i = 0; i < values.length() && results.size() < 6; i++) { String value = values.optString(i).trim(); if (!value.isEmpty() && value.length() < 160) results.add(value); }
        } catch (Exception ignored) { } finally { if (queryConnection != null) queryConnection.disconnect(); if (connection == queryConnection) connection = null; }
        return results;
    }
}
