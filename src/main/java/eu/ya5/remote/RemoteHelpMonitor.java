/*
 * Polls the WebView every 700 ms on a UI Handler while running and publishes a help context
 * (topic, view kind, current layer and an optional logo) through RemoteHelpContext. A JSON catalog
 * is read once from the assets in the constructor, and each capture consults it. The "files" and
 * "private" layers publish fixed contexts, while a missing or unlisted URL clears the topic.
 * Otherwise capture takes a route topic from the URL, then runs a page script whose asynchronous
 * result can refine that topic before publishing. start and stop gate both the polling and the
 * handling of late script results.
 */
package eu.ya5.remote;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Beobachtet die WebView und meldet Thema, Ansicht und Logo der Seite an die Fernhilfe. */
public final class RemoteHelpMonitor {
    public interface Layer { String current(); }
    /**
     * The no-argument Handler binds to the constructing thread's looper, so ticks and script
     * callbacks run on that thread.
     */
    final Activity activity; final WebView web; final Layer layer; final Handler ui = new Handler();
    final JSONObject catalog; boolean running;
    /**
     * The tick reposts itself only while running is set and the activity is not finishing, so stop
     * or finish ends the loop after at most one more run.
     */
    final Runnable tick = new Runnable() { public void run(){ if(!running || activity.isFinishing())return; capture(); ui.postDelayed(this,700); } };
    /**
     * Any read or parse failure leaves an empty catalog. Then route returns "" and every names or
     * aliases lookup is skipped.
     */
    public RemoteHelpMonitor(Activity a, final WebView w, Layer l){ activity=a; web=w; layer=l;JSONObject c=new JSONObject();try{java.io.InputStream in=a.getAssets().open("remote-help-catalog.json");try{java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();byte[]b=new byte[4096];int n;while((n=in.read(b))!=-1)bo.write(b,0,n);c=new JSONObject(bo.toString("UTF-8"));}finally{in.close();}}catch(Exception ignore){}catalog=c; }
    /**
     * The guard stops a second start from posting another tick, which would double the polling
     * rate.
     */
    public void start(){ if(running)return; running=true; ui.post(tick); }
    public void stop(){ running=false; ui.removeCallbacks(tick); }
    public void clear(){ RemoteHelpContext.publish("","page",layer.current()); }
    /**
     * queryRoutes are checked first and need https, a host matched without case, an exact path and
     * a non-empty mapped value. For example, with key "k", values {"x":"t"} and URL "?k=x", the
     * result is "t", and a missing parameter looks up "". If none matches, the routes array goes
     * to RemoteHelpRoutes, and any exception yields "".
     */
    String route(String url){ try{ Uri u=Uri.parse(url); JSONArray a=catalog.optJSONArray("queryRoutes");if(a!=null)for(int i=0;i<a.length();i++){JSONObject r=a.getJSONObject(i);if(r.getString("host").equalsIgnoreCase(u.getHost())&&r.getString("path").equals(u.getPath())&&"https".equalsIgnoreCase(u.getScheme())){String v=r.getJSONObject("values").optString(u.getQueryParameter(r.getString("key"))!=null?u.getQueryParameter(r.getString("key")):""); if(v.length()>0)return v;}}a=catalog.optJSONArray("routes");if(a==null)return "";String[][] table=new String[a.length()][3];for(int i=0;i<table.length;i++){JSONObject r=a.getJSONObject(i);table[i]=new String[]{r.getString("host"),r.getString("path"),r.getString("id")};}return RemoteHelpRoutes.resolve(u.getScheme(),u.getHost(),u.getPath(),table);}catch(Exception e){return "";} }
    /**
     * The scheme must be exactly lowercase "https". The host must equal a listed name or end with
     * a listed dotted suffix.
     */
    boolean trusted(String url){ try{Uri u=Uri.parse(url);String h=u.getHost();return "https".equals(u.getScheme())&&h!=null&&(h.equals("portal.example")||h.endsWith(".portal.example")||h.equals("cards.example")||h.equals("cards-alt.example")||h.equals("evening.hosted.example")||h.endsWith(".hosted.example"));}catch(Exception e){return false;} }
    public void capture(){
        final String url=web.getUrl();
        if("files".equals(layer.current())){RemoteHelpContext.publish("ya5-web","files","browser");return;}
        if("private".equals(layer.current())){RemoteHelpContext.publish("ya5-web","private","browser");return;}
        // clear publishes an empty topic, so unlisted pages drop any earlier help context.
        if(url==null||!trusted(url)){clear();return;}
        final String route=route(url);
        // Liest Spielname, Seitentitel, Logo und aktuelle Ansicht (Menü/Eingabe/Seite) aus.
        String js="(function(){var visible=function(e){return !!e&&e.getClientRects().length>0&&getComputedStyle(e).visibility!=='hidden';};var e=document.querySelector('#game-title,#tablename,#tabletitle,#gameTitle,#puzzle-title,#title,[data-remote-help-name]');var name=visible(e)?(e.textContent||'').trim():'';var menu=Array.prototype.some.call(document.querySelectorAll('dialog[open],.modal,.modal-backdrop,[role=dialog]'),visible);var edit=document.activeElement&&/^(INPUT|TEXTAREA)$/.test(document.activeElement.tagName);var logo='';try{var im=document.querySelector('img.logo,img[class*=logo],img[alt*=Logo],img[alt*=logo],.brand img');if(im&&im.complete&&im.naturalWidth){var cv=document.createElement('canvas');var scale=Math.min(1,320/im.naturalWidth,160/im.naturalHeight);cv.width=Math.round(im.naturalWidth*scale);cv.height=Math.round(im.naturalHeight*scale);cv.getContext('2d').drawImage(im,0,0,cv.width,cv.height);logo=cv.toDataURL('image/png');}}catch(e){}return JSON.stringify({logo:logo,name:name.slice(0,100),title:document.title.slice(0,100),view:menu?'menu':edit?'editing':'page'});})()";
        // The result is ignored if the monitor stopped or the page navigated meanwhile.
        // evaluateJavascript returns the script's string JSON-encoded, so it is unwrapped before
        // parsing. The topic comes from an alias keyed "route|name", else an exact name, else the
        // longest names key equal to the title or followed there by " ·" or " |". The logo is
        // decoded only after the 22-character PNG data-URL prefix and below 180000 characters.
        // Other parse errors still publish the route topic as "page".
        web.evaluateJavascript(js,res->{ if(!running||!url.equals(web.getUrl()))return;String topic=route,kind="page";byte[]logo=null;try{Object v=new org.json.JSONTokener(res).nextValue();if(!(v instanceof String))return;JSONObject o=new JSONObject((String)v);JSONObject names=catalog.optJSONObject("names");String n=o.optString("name").toLowerCase(Locale.ROOT);JSONObject aliases=catalog.optJSONObject("aliases");if(aliases!=null&&aliases.has(topic+"|"+n))topic=aliases.getString(topic+"|"+n);else if(names!=null&&names.has(n))topic=names.getString(n);else if(names!=null){String title=o.optString("title").toLowerCase(Locale.ROOT);int best=0;java.util.Iterator<String>ks=names.keys();while(ks.hasNext()){String k=ks.next();if(k.length()>best&&(title.equals(k)||title.startsWith(k+" ·")||title.startsWith(k+" |"))){best=k.length();topic=names.getString(k);}}}String l=o.optString("logo");if(l.startsWith("data:image/png;base64,")&&l.length()<180000)try{logo=android.util.Base64.decode(l.substring(22),android.util.Base64.DEFAULT);}catch(Exception ignore){}String view=o.optString("view");kind=view.equals("menu")||view.equals("editing")?view:"page";}catch(Exception ignore){}RemoteHelpContext.publish(topic,kind,layer.current(),logo);
        });
    }
}
