package base;

import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alralia.activity.AccesosActivity;
import com.alralia.activity.BonosActivity;
import com.alralia.activity.WebViewActivity;

import app.session.AppSession;
import model.AppConfig;
import model.Partner;

/**
 * Actividad base de la app: barra de acción con el nombre y los colores del centro,
 * y apertura de las opciones del menú.
 */
public class BaseActivity extends AppCompatActivity {

    // Recupera el estado guardado de la app antes de que la pantalla lo use.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession.init(getApplicationContext());
    }

    // Configuración común de la pantalla, tras setContentView.
    public void setupBase() {
        ActionBar actionBar = getSupportActionBar();
        AppConfig config = AppSession.appConfig;
        if (actionBar == null || config == null) return;
        actionBar.setBackgroundDrawable(new ColorDrawable(config.getBackgroundColor()));
        String name = config.getAppName();
        if (name != null && !name.isEmpty()) {
            SpannableString title = new SpannableString(name);
            title.setSpan(new ForegroundColorSpan(config.getHeaderTextColor()), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(title);
        }
    }

    // Oculta la barra de acción.
    public void hideActionBar(boolean hide) {
        ActionBar actionBar = getSupportActionBar();
        if (hide && actionBar != null) {
            actionBar.hide();
        }
    }

    // Opción del menú elegida.
    public void onMenuOptionSelected(Partner option) {
        openMenuOption(option);
    }

    // Abre la opción: las pantallas propias (AccesosActivity, BonosActivity) o la web del centro.
    public void openMenuOption(Partner option) {
        String destination = option.directUrl == null ? "" : option.directUrl;
        Intent intent;
        if (destination.endsWith("AccesosActivity")) {
            intent = new Intent(this, AccesosActivity.class);
        } else if (destination.endsWith("BonosActivity")) {
            intent = new Intent(this, BonosActivity.class);
        } else {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("tipoRedireccion", option.type);
            intent.putExtra("ir", option.directUrl);
        }
        startActivity(intent);
    }
}
