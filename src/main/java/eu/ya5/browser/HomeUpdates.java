/*
 * Builds the refresh script for the home page and says which stored-setting keys affect it. A null
 * key counts as relevant. The script swaps the section markup and keeps scroll position and
 * keyboard focus.
 */
package eu.ya5.browser;

import org.json.JSONObject;

final class HomeUpdates {
	static boolean relevant(String key) {
		return key == null || key.equals("history") || key.startsWith("bookmark.") || key.startsWith("favorite.order.");
	}

	static String script(String sections) {
		// The new markup is JSON-quoted into a string literal. Focus goes back to the link with
		// the same href, or else to the old link index clamped to the new count.
		return "(function(){var root=document.getElementById('home-sections');if(!root)return false;"
				+ "var active=document.activeElement,inside=root.contains(active),href=inside?active.getAttribute('href'):null,"
				+ "old=root.querySelectorAll('a'),index=Array.prototype.indexOf.call(old,active),x=window.scrollX,y=window.scrollY;"
				+ "root.innerHTML=" + JSONObject.quote(sections) + ";"
				+ "if(inside){var links=root.querySelectorAll('a'),next=null;for(var i=0;i<links.length;i++)if(links[i].getAttribute('href')===href){next=links[i];break;}"
				+ "if(!next&&links.length)next=links[Math.min(Math.max(index,0),links.length-1)];if(next)next.focus();}"
				+ "window.scrollTo(x,y);return true;})()";
	}
}
