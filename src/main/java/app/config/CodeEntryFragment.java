/*
 * Collects a centre code typed one character per box into four fields and checks it with the
 * server in SearchCodeTask. The search button sends the code only when it has three or four
 * characters, and a code passed in the "codigoCentro" extra is checked once on first creation.
 * Reply 100 stores the code as the installation id and swaps in ConfigFragment. Repeated
 * code-not-found replies lead to the province search in ProvisportGenericaActivity, which the
 * manual button also opens.
 */
package app.config;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import network.HttpClient;
import app.session.AppSession;

import com.psapp_g2.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.SecretKeyManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeEntryFragment extends Fragment {
	Button searchButton;
	Button manualSearchButton;
	EditText codeInput1;
	EditText codeInput2;
	EditText codeInput3;
	EditText codeInput4;
	/**
	 * Rebuilt from the four boxes on every text change; the search button reads the boxes directly
	 * instead.
	 */
	String code;
	/**
	 * Counts code-not-found replies (110) in this fragment instance; once it reaches
	 * AppSession.codeAttemptsBeforeSearch the user is offered the search by province instead.
	 */
	int intentos = 0;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View root = inflater.inflate(R.layout.fragment_introducir_codigo_centro, container, false);

		searchButton=root.findViewById(R.id.search_code);
		manualSearchButton=root.findViewById(R.id.manual_search);

		code="";

		codeInput1 = root.findViewById(R.id.code1);
		codeInput2 = root.findViewById(R.id.code2);
		codeInput3 = root.findViewById(R.id.code3);
		codeInput4 = root.findViewById(R.id.code4);
		codeInput1.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		codeInput2.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		codeInput3.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		codeInput4.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		// The keyboard is forced visible only when the first box takes focus.
		if (codeInput1.requestFocus()) {
			getActivity().getWindow().
					setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		// One watcher serves all four boxes, so it cannot tell which box changed and steers focus
		// from the boxes' lengths.
		final TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable editable) {

				// Keeps only the newest character: typing 7 into a box holding 4 gives "47", the
				// first character is dropped, "7" stays and the cursor goes to the end.
				if (editable != null && editable.length() > 1) {
					editable.delete(0,1);
					Selection.setSelection(editable, editable.length());
				}
				// Focus goes to box 3, back to box 2 if box 3 is empty, and to box 1 if box 2 is
				// empty too, e.g. boxes "1","2","" leave it on box 2.
				if (editable.length() == 0) {
					codeInput3.requestFocus();
					if(codeInput3.getText().toString().length() == 0){
						codeInput2.requestFocus();
					}
					if (codeInput2.getText().toString().length() == 0) {
						codeInput1.requestFocus();
					}
					
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Focus steps forward past each full box and the last request wins, e.g. "5","","",""
			// puts it on box 2.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				code =  codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString();
				codeInput1.requestFocus();
				if(codeInput1.getText().toString().length() == 1){
					codeInput2.requestFocus();
				}
				if(codeInput2.getText().toString().length()==1) {
					codeInput3.requestFocus();
				}
				if(codeInput3.getText().toString().length()==1) {
					codeInput4.requestFocus();
				}
			}
		};
		codeInput1.addTextChangedListener(textWatcher);
		codeInput2.addTextChangedListener(textWatcher);
		codeInput3.addTextChangedListener(textWatcher);
		codeInput4.addTextChangedListener(textWatcher);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String enteredCode = codeInput1.getText().toString()+codeInput2.getText().toString()+codeInput3.getText().toString()+codeInput4.getText().toString();
				// Three or four characters are accepted, e.g. "123" is searched while "12" shows
				// the error toast.
				if(enteredCode.length() > 2 && enteredCode.length() < 5) {
					new SearchCodeTask(enteredCode).execute();
				}else {
					Toast.makeText(getContext(), "El código no es correcto", Toast.LENGTH_SHORT).show();
				}
			}
		});
		manualSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ProvisportGenericaActivity.class);
				intent.putExtra("action","cargarCentros");
				startActivity(intent);
			}
		});
		String picked = getActivity().getIntent().getStringExtra("codigoCentro");
		// Only runs on first creation, so a fragment restored from saved state does not search
		// again.
		if (picked != null && savedInstance == null) new SearchCodeTask(picked).execute();
return root;
	}


	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

	}


	/**
	 * Yields the server's JSON reply, or a built reply with Code 202 when demo mode rejects the
	 * code.
	 */
	class SearchCodeTask extends AsyncTask<String, String, String> {
		String centreCode;

		public SearchCodeTask(String centreCode) {
			this.centreCode = centreCode;
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<String> listaCodigos = new ArrayList<String>();
			// With a non-empty demo resource, the code must appear among the IDInstalacion values
			// of the full installation list; a missing code or any failure reading that list gives
			// Code 202, whose unquoted key org.json still parses.
			if(!getString(R.string.demo).isEmpty()){
				SecretKeyManager secretKeyManager = new SecretKeyManager(getContext());
				String jsonlistaCodigos = HttpClient.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + secretKeyManager.getSecretKey() +  "&demo=demo&all=1");
				try {

					JSONArray jsonInstalaciones = new JSONArray(jsonlistaCodigos);
					for (int i = 0; i < jsonInstalaciones.length(); i++) {
						JSONObject jsonInstalacion = new JSONObject(jsonInstalaciones.get(i).toString());
						listaCodigos.add(jsonInstalacion.get("IDInstalacion").toString());
					}
					if(!listaCodigos.contains(centreCode)) {
						return "{Code: 202}";
					}
				}catch(Exception e) {
					return "{Code: 202}";
				}
			}
			// The check request carries the centre-specific secret key and its raw reply is
			// returned.
			SecretKeyManager secretKeyManager = new SecretKeyManager(SecretKeyManager.KeyScope.EspecificaCentro,getContext());
			return HttpClient.get("https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "InstalacionesApp/GetComprobarInstalacionApp?idInstalacion=" + centreCode + "&secretKey=" + secretKeyManager.getSecretKey());

		}

		@Override
		protected void onPostExecute(String result) {
			// Stays 0 when the reply is not valid JSON, which lands in the default error toast.
			int replyCode = 0;

			try {
				JSONObject jsonObject = new JSONObject(result);
				replyCode = Integer.parseInt(jsonObject.get("Code").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			switch (replyCode) {
				default:
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.ha_ocurrido_error), Toast.LENGTH_SHORT).show();
					break;
				case 100:
					// The code must parse as an int here.
					AppSession.setInstallationId(Integer.parseInt(centreCode));
					((UnificadaActivity)getActivity()).replaceFragment( new ConfigFragment(), "descargarconfiguracion");
					break;
				case 202:
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.no_es_posible_acceder), Toast.LENGTH_SHORT).show();
					break;
				case 110:
					// Below the limit only a toast shows; the counter is never reset, so each
					// later miss reopens the dialog.
					CodeEntryFragment.this.intentos += 1;
					if (CodeEntryFragment.this.intentos >= AppSession.codeAttemptsBeforeSearch) {
						new AlertDialog.Builder(getContext()).
								setTitle(getString(R.string.codigo_no_encontrado)).setMessage(getString(R.string.buscar_por_provincia)).
								setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(getContext(), ProvisportGenericaActivity.class);
										intent.putExtra("action","cargarCentros");
										startActivity(intent);
										dialog.cancel();
									}
								}).
								setNegativeButton(getString(R.string.cancelar), null).
								show();
					}else{
						Toast.makeText(getContext(), getString(R.string.codigo_no_valido), Toast.LENGTH_SHORT).show();
					}
					break;
				// Service unavailable shows a dialog with only a dismiss button.
				case 403:
					new AlertDialog.Builder(getContext()).
							setTitle(getString(R.string.servicio_no_disponible)).
							setMessage(getString(R.string.servicio_no_disponible_largo)).
							setNegativeButton("ACEPTAR", null).
							show();

			}
		}
	}
}
