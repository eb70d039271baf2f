/*
 * Builds a help screen, all in code, that explains which YA5 app opens which file types and offers
 * buttons into the matching Android settings. Each button hands an intent to launch, which shows a
 * toast when the device cannot open that screen. The browser button asks for the browser role
 * directly only inside the browser package, and otherwise falls back to the general default-apps
 * settings.
 */
package eu.ya5.routing;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ya5.catalog.Ui;

public final class DefaultsActivity extends Activity {
    LinearLayout list;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // fillViewport lets the list stretch to the screen height when the text is shorter than
        // the screen.
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xff111c2c);
        list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        int p=(int)(16*getResources().getDisplayMetrics().density); list.setPadding(p,p,p,p); scroll.addView(list);
        // The 16 dp padding is kept and the system bar insets are added on top, so the content
        // never sits under the bars.
        setContentView(scroll); list.setOnApplyWindowInsetsListener((v,i)->{list.setPadding(p+i.getSystemWindowInsetLeft(),p+i.getSystemWindowInsetTop(),p+i.getSystemWindowInsetRight(),p+i.getSystemWindowInsetBottom());return i;});
        line("YA5 · Dateien standardmäßig öffnen");
        line("ZIP → Files\nPDF, Bilder, Text, Video und Audio → View\nWebsites und HTML → WEB\nAPK → Installer");
        line("Innerhalb der aktualisierten YA5 Apps wird die passende App direkt geöffnet. Für Downloads anderer Apps: Datei öffnen, die YA5 App auswählen und – falls angeboten – Immer antippen. Android bestimmt die Reihenfolge der Liste.");
        button("YA5 WEB als Standardbrowser",this::browser);
        button("Android-Standard-Apps öffnen",()->launch(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)));
        // Each details button opens the app-info page of one fixed package, where stored
        // open-by-default choices can be cleared.
        button("Files · bisherige Standards prüfen",()->details("eu.ya5.files.next"));
        button("View · bisherige Standards prüfen",()->details("eu.ya5.view"));
        button("Installer · App-Einstellungen",()->details("eu.ya5.installer"));
        line("Öffnet sich sofort eine andere App? In deren App-Info unter Standardmäßig öffnen die bisherigen Standards löschen. Anschließend die Datei erneut öffnen und YA5 auswählen. Die Bezeichnungen können auf deinem Handy abweichen.");
        button("Zurück",this::finish);
    }
    void button(String title,Runnable action) {
        // Full width, natural height.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.topMargin=12;
        list.addView(Ui.button(this,"settings",title,action),params); }
    void line(String text) { TextView view=new TextView(this);view.setText(text);view.setTextSize(16);view.setTextColor(0xffedf4fc);view.setPadding(0,16,0,16);list.addView(view); }
    void browser() {
        // RoleManager exists only from API 29, and the role is requested only when this app is the
        // browser package.
        if(Build.VERSION.SDK_INT>=29&&getPackageName().equals("eu.ya5.browser")) { RoleManager roles=getSystemService(RoleManager.class);
            // If the role is missing or already held, no request is made and the default-apps
            // settings open instead.
            if(roles!=null&&roles.isRoleAvailable(RoleManager.ROLE_BROWSER)&&!roles.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_BROWSER),1); return; }
        } launch(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
    }
    void details(String pkg){launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+pkg)));}
    /**
     * Any failure to start the settings screen is caught here, so a missing settings activity
     * shows a toast instead of crashing.
     */
    void launch(Intent intent) { try{startActivity(intent);}catch(Exception e){Toast.makeText(this,"Diese Android-Einstellung ist hier nicht verfügbar.",Toast.LENGTH_LONG).show();} }
}
