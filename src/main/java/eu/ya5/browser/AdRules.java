/*
 * Filters ads in two ways: blocked() checks each request against a host blocklist, and COSMETIC is
 * a script injected into pages to hide and remove ad elements. blocked() runs both the request URL
 * and the page URL through host() and compares the normalized names. The script can be injected
 * again: at version 3, with its style element present and filled, it only reports the count or a
 * stored error. Otherwise it disconnects any earlier observer, rebuilds its CSS and runs cleanup
 * once. It then re-runs cleanup after DOM mutations, at most once per 100 ms.
 */
package eu.ya5.browser;

import java.net.IDN;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only static members and cannot be instantiated.
 */
public final class AdRules {
    /**
     * The script returns a status string, with the removal count kept in window.__ya5AdsRemoved.
     * It checks the protocol first, so non-web pages return early. For one site's host and its
     * subdomains, it adds extra selectors and a narrow-screen logo size, collapses top, left and
     * right placeholder wrappers, and removes boxes carrying a bare "Anzeige"/"Werbung" label. A
     * label's box is removed only if it contains media and is found within three ancestors, before
     * body, main or article content. cleanup disconnects the observer while it edits the DOM, so
     * its own changes do not re-trigger it, then reconnects. Errors in deferred runs are kept for
     * later reports.
     */
    public static final String COSMETIC = "(function () { try { if (!/^https?:$/.test(location.protocol)) return 'Keine Web-Seite'; function report() {return 'Seitenfilter aktiv: ' + (window.__ya5AdsRemoved || 0) + ' Rahmen entfernt';} var id = 'ya5-ad-style'; if (window.__ya5AdblockVersion === 3 && document.getElementById(id) && document.getElementById(id).textContent) return window.__ya5AdblockError || report(); if (window.__ya5AdblockObserver) window.__ya5AdblockObserver.disconnect(); var host = location.hostname.toLowerCase().replace(/\\.$/, ''); var mopo = host === 'mopo.de' || /\\.mopo\\.de$/.test(host); var selectors = ['ins.adsbygoogle', 'div[id^=\"google_ads_iframe\"]', 'iframe[src*=\"doubleclick.net\"]', 'iframe[src*=\"googlesyndication.com\"]', '[data-ad-slot]', '.taboola-widget', '.OUTBRAIN', '[id^=\"taboola-\"]', '[id^=\"div-gpt-ad\"]']; var css = selectors.join(',') + '{display:none!important}'; var localSelectors = '.column.google-ad,.ad-sticky-footer,[id^=\"push-ads-\"],.push-ads-frame,' + '[data=\"push-m-sticky-footer-ad\"],[data=\"push-d-sticky-footer-ad\"]'; if (mopo) { css += localSelectors + '{display:none!important;height:0!important;min-height:0!important}'; css += '@media(max-width:767px){' + '.pageHeader .row.main-row .section.main-section .logo{height:50px!important;max-height:50px!important}' + '.pageHeader .row.main-row .section.main-section .logo a img{height:50px!important;width:auto!important;max-width:100px!important;object-fit:contain!important}' + '}'; } function removeAd(node) { if (!node || !node.parentNode) return; node.parentNode.removeChild(node); window.__ya5AdsRemoved = (window.__ya5AdsRemoved || 0) + 1; } function removeLabelledAds() { var labels = document.querySelectorAll('span,small,p,div'); for (var j = 0; j < labels.length; j++) { var label = labels[j]; if (!label.parentNode || label.childElementCount || !/^(anzeige|werbung)$/i.test((label.textContent || '').trim()) || label.closest('article,header,nav,footer')) continue; var box = label.parentElement; for (var level = 0; box && level < 3; level++, box = box.parentElement) { if (box === document.body || box.matches('main,article,header,nav,footer') || box.querySelector('article,h1,h2,h3')) break; if (box.querySelector('iframe,ins,object,embed,img')) { removeAd(box); break; } } } } var observer, pending = false; function cleanup() { pending = false; if (observer) observer.disconnect(); var style = document.getElementById(id); if (!style) { style = document.createElement('style');style.id = id; (document.head || document.documentElement).appendChild(style); } if (style.textContent !== css) style.textContent = css; if (mopo) { var nodes = document.querySelectorAll(localSelectors); for (var i = 0; i < nodes.length; i++) { var node = nodes[i], parent = node.closest('.placeholder'); if (parent && parent.matches('.placeholder.placement-top,.placeholder.placement-left,.placeholder.placement-right')) { parent.style.setProperty('display', 'none', 'important'); parent.style.setProperty('height', '0', 'important'); parent.style.setProperty('min-height', '0', 'important'); parent.style.setProperty('margin', '0', 'important'); parent.style.setProperty('padding', '0', 'important'); } removeAd(node); } } if (mopo) removeLabelledAds(); if (observer) observer.observe(document.documentElement, {childList:true, subtree:true}); } if (typeof MutationObserver !== 'undefined') { observer = new MutationObserver(function () { if (!pending) {pending = true; setTimeout(function () {try {cleanup();} catch (error) {pending = false;window.__ya5AdblockError = 'Filterfehler: ' + error.name;}}, 100);} }); window.__ya5AdblockObserver = observer; } cleanup(); window.__ya5AdblockVersion = 3; return report(); } catch (error) {return 'Filterstart fehlgeschlagen: ' + error.name;} })();";
    /**
     * Blocklist of domains; the split on " +" tolerates repeated spaces where the concatenated
     * pieces meet. Subdomains match through blocked(): "criteo.com" blocks "static.criteo.com",
     * but the leading-dot suffix test keeps it from blocking "notcriteo.com".
     */
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(("doubleclick.net googlesyndication.com googleadservices.com "
            + "googletagservices.com google-analytics.com adservice.google.com pagead2.googlesyndication.com "
            + "amazon-adsystem.com adnxs.com adsrvr.org criteo.com criteo.net taboola.com taboolasyndication.com "
            + "outbrain.com outbrainimg.com pubmatic.com rubiconproject.com openx.net openx.com smartadserver.com "
            + "advertising.com adform.net adform.com adition.com adalliance.io adalliance.de adsafeprotected.com "
            + "casalemedia.com contextweb.com sharethrough.com triplelift.com teads.tv yieldmo.com smaato.net "
            + "smaato.com emxdgt.com gumgum.com improvedigital.com indexww.com lijit.com media.net quantserve.com "
            + "scorecardresearch.com serving-sys.com spotxchange.com spotx.tv stickyadstv.com smartclip.net smartclip.com "
                    + "springserve.com bidr.io bidswitch.net moatads.com doubleverify.com demdex.net everesttech.net "
                    + "rlcdn.com bluekai.com mathtag.com ads.yahoo.com advertising.a2z.com aaxads.com flashtalking.com "
                    + "revcontent.com mgid.com adnami.io adup-tech.com plista.com ioam.de ivwbox.de cpg-cdn.com").split(" +")));
    private AdRules() { }
    public static String host(String url) { try { String h = new URI(url).getHost(); return h != null ? IDN.toASCII(h).toLowerCase(Locale.ROOT).replaceAll("\\.$", "") : ""; } catch (Exception e) { return ""; } }
    // Only third-party requests to a listed host or one of its subdomains are blocked, and only
    // while blocking is on.
    public static boolean blocked(String requestUrl, String pageUrl, boolean blocking) { if (!blocking) return false; String target = host(requestUrl), page = host(pageUrl); if (target.isEmpty() || target.equals(page)) return false; for (String domain : HOSTS) if (target.equals(domain) || target.endsWith("." + domain)) return true; return false; }
}
