/*
 * Stores the page filter's result in owner.adblockState, stripping JSON quotes, or stores a
 * waiting message when the result is null.
 */
package eu.ya5.browser;

import android.webkit.ValueCallback;

final class AdblockResult implements ValueCallback<String> { private final MainActivity owner; AdblockResult(MainActivity owner) { this.owner = owner; } @Override public void onReceiveValue(String value) { owner.adblockState = value == null || "null".equals(value) ? "Seitenfilter: noch keine Rückmeldung" : value.replace("\"", ""); } }
