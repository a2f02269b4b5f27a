/*
 * Builds the profile screen, which lists the user's leagues by kind and lets them join general,
 * basic, pro and private or public leagues through a web service. onCreate inflates the layout
 * into the inherited content area and either fills the page straight away (the no-leagues case) or
 * wires the league spinner and calls GetLigas. Actualizar rebuilds every league row and rebinds
 * the section buttons from the inherited juegos and ligas. The join buttons start
 * GetLigasPrivAsync or GetLigasPubAsync, whose results open a picker dialog; the dialog then runs
 * AccederLigaAsync. Every task shares the inherited pd_loading spinner and the session held in
 * sesion.
 */
package com.bradafen.apps.bradafen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.Juego;
import com.bradafen.apps.lib.MLiga;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PerfilActivity extends BradafenActivity {

    private final static String LOG_TAG = "NTLGA - PerfilActivity";   //Para los logs
    /**
     * Root view of whichever join dialog was inflated last. The dialog listeners read this field
     * when they are clicked, not when they are created, so they always see the most recently built
     * dialog.
     */
    View vdialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      // The logger is created before the first log call and before super.onCreate, so logging
      // works during the base class setup too.
      if (log == null) {
        log = new NetLog(this);
      }
      log.d(LOG_TAG,"onCreate starts");
      // Set before super.onCreate, so the value is already in place while the base class runs its
      // own onCreate.
      seccion = "Perfil";  
      super.onCreate(savedInstanceState); 
 
      // contenido is used only after super.onCreate has run, and the profile layout is added as
      // its child.
      View child = getLayoutInflater().inflate(R.layout.perfil, null);
      contenido.addView(child);

      Bundle bundle = this.getIntent().getExtras();
      boolean noligas = false;
      if (bundle != null) {
        // getBoolean returns false when the key is absent, so a bundle without "no_ligas" takes
        // the normal spinner path.
        noligas = bundle.getBoolean("no_ligas");  
      }
      
      // With no leagues, the league headers and button bar are hidden and the page is filled
      // directly from the ligas and juegos the frame sent in the bundle; Actualizar copes with ligas being null.
      if (noligas) {
        findViewById(R.id.gral_header).setVisibility(View.GONE);   
        findViewById(R.id.lay_button_bar).setVisibility(View.GONE);  
        findViewById(R.id.gral_header_liga_info).setVisibility(View.GONE);
        findViewById(R.id.header_noligas).setVisibility(View.VISIBLE);
        
        Actualizar();
        new NetAlert(this,"",getString(R.string.perfil_txt_noligas)).show();
      }
      else {
        /*Spinner*/
        Spinner spn_liga = (Spinner) findViewById(R.id.spn_liga);
        // Picking a league in the spinner is handled by the inherited OnItemLigaSel listener.
        spn_liga.setOnItemSelectedListener(new OnItemLigaSel());
      
        GetLigas();
      }
      
      ImageView info_liga_general = (ImageView) findViewById(R.id.perfil_liga_general_info);
      // All three info icons are wired in both branches. Each opens AyudaActivity with its own
      // "toc" key through TutorialInfoOnClick.
      info_liga_general.setOnClickListener(new TutorialInfoOnClick("liga_general"));
      ImageView info_ligas_basicas = (ImageView) findViewById(R.id.perfil_ligas_basicas_info);
      info_ligas_basicas.setOnClickListener(new TutorialInfoOnClick("liga_basica"));
      ImageView info_ligas_pro = (ImageView) findViewById(R.id.perfil_ligas_pro_info);
      info_ligas_pro.setOnClickListener(new TutorialInfoOnClick("liga_pro"));
      
      log.d(LOG_TAG,"onCreate ends");
    }
    
  @Override
  protected void onStart() {
       super.onStart();
       // Start and stop tracking are paired in onStart and onStop, so Google Analytics sees
       // exactly when this screen is visible.
       EasyTracker.getInstance().activityStart(this);
   }
  
  @Override
  protected void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
  }
  
    /**
     * NewApi lint is suppressed because the only newer call, setBackground, is guarded by an
     * SDK_INT check below.
     */
    @SuppressLint("NewApi")
    @Override
    protected void Actualizar() {
      log.d(LOG_TAG,"Actualizar starts");
      try {        
        Resources r = this.getResources();
        
        LinearLayout lay_ligas_generales = (LinearLayout) findViewById(R.id.perfil_liga_general_ligas_lay);
        // Each container is emptied first so that repeated calls replace rows instead of adding
        // duplicates.
        lay_ligas_generales.removeAllViews();
        
        LinearLayout lay_ligas_basicas = (LinearLayout) findViewById(R.id.perfil_ligas_basicas_ligas_lay);
        lay_ligas_basicas.removeAllViews();
        
        LinearLayout lay_ligas_pro = (LinearLayout) findViewById(R.id.perfil_ligas_pro_ligas_lay);
        lay_ligas_pro.removeAllViews();
        
        LinearLayout lay_torneos = (LinearLayout) findViewById(R.id.perfil_torneos_ligas_lay);
        lay_torneos.removeAllViews();
  
        LayoutInflater inflater = this.getLayoutInflater();
        // One general-league row is built for every game in juegos, whether or not the user has
        // joined that game's general league.
        for(Map.Entry<String, Juego> entry : juegos.GetJuegos().entrySet()) {
          Juego juego = entry.getValue();
  
  
          /*Ligas generales*/
          ViewGroup liga_gen = (ViewGroup) inflater.inflate(R.layout.perfil_ligas_item, lay_ligas_generales, false);
          ImageView liga_gen_img = (ImageView) liga_gen.findViewById(R.id.perfil_ligas_general_item_imgFlag);
          juegos.GetIcon(liga_gen_img,juego.nombre);
          TextView liga_gen_txt = (TextView) liga_gen.findViewById(R.id.perfil_ligas_general_item_txtLiga);
          liga_gen_txt.setText(juego.nombre);
          TextView liga_gen_cmd = (TextView) liga_gen.findViewById(R.id.perfil_ligas_general_item_txtAccion);
          liga_gen_cmd.setVisibility(View.VISIBLE);
          
          // enc becomes true only if some league in ligas is general and its getJuego() equals
          // this game's nombre. For example, with games "A" and "B" and only a general league for
          // "A", row A shows the already-enrolled text and row B gets the join button.
          boolean enc = false;
          if (ligas != null) {
            for(Map.Entry<String, MLiga> entry_liga : ligas.GetLigas().entrySet()) {
              MLiga l = entry_liga.getValue();
              if (l.isGeneral()) {
                if (juego.nombre.equals(l.getJuego())) {
                  enc = true;
                  break;
                }
              }
            }
          }
          
          if (enc) {
            liga_gen_cmd.setText(getString(R.string.perfil_btn_yainscrito_liga_general));
          }
          else {            
            // setBackground exists only from API 16 (JELLY_BEAN). Older devices fall back to the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              liga_gen_cmd.setBackground(r.getDrawable(R.drawable.btn_verde_bradafen));
            } else {
              liga_gen_cmd.setBackgroundDrawable(r.getDrawable(R.drawable.btn_verde_bradafen));
            }
            
            liga_gen_cmd.setTextColor(r.getColor(R.color.white));
                        
            liga_gen_cmd.setText(R.string.perfil_btn_acceder_liga_general);
            // Only rows for games the user has not joined get a click listener, so
            // already-enrolled rows do nothing when tapped.
            liga_gen_cmd.setOnClickListener(new GeneralAccederOnClick());
          }
          
          lay_ligas_generales.addView(liga_gen);
        } 
        
        /*Ligas*/
        if (ligas != null) {
          for(Map.Entry<String, MLiga> entry : ligas.GetLigas().entrySet()) {
            MLiga l = entry.getValue();
  
            // Each league lands in at most one section, checked in the order basic, pro,
            // tournament. A league matching none of these, such as a general one, produces no row
            // here.
            if (l.isBasica()) {
              ViewGroup liga_bas = (ViewGroup) inflater.inflate(R.layout.perfil_ligas_item, lay_ligas_basicas, false);
              ImageView liga_bas_img = (ImageView) liga_bas.findViewById(R.id.perfil_ligas_general_item_imgFlag);
              juegos.GetIcon(liga_bas_img,l.getJuego());
              TextView liga_bas_txt = (TextView) liga_bas.findViewById(R.id.perfil_ligas_general_item_txtLiga);
              liga_bas_txt.setText(l.getNombre());
  
              lay_ligas_basicas.addView(liga_bas);
            }
            else if (l.isPro()) {
              ViewGroup liga_pro = (ViewGroup) inflater.inflate(R.layout.perfil_ligas_item, lay_ligas_pro, false);
              ImageView liga_pro_img = (ImageView) liga_pro.findViewById(R.id.perfil_ligas_general_item_imgFlag);
              juegos.GetIcon(liga_pro_img,l.getJuego());
              TextView liga_pro_txt = (TextView) liga_pro.findViewById(R.id.perfil_ligas_general_item_txtLiga);
              liga_pro_txt.setText(l.getNombre());
  
              lay_ligas_pro.addView(liga_pro);
            }
            else if (l.isTorneo()) {
              ViewGroup liga_tor = (ViewGroup) inflater.inflate(R.layout.perfil_ligas_item, lay_torneos, false);
              ImageView liga_tor_img = (ImageView) liga_tor.findViewById(R.id.perfil_ligas_general_item_imgFlag);
              juegos.GetIcon(liga_tor_img,l.getJuego());
              TextView liga_tor_txt = (TextView) liga_tor.findViewById(R.id.perfil_ligas_general_item_txtLiga);
              liga_tor_txt.setText(l.getNombre());
  
              lay_torneos.addView(liga_tor);
            }
          }
        }
        
        /*Botones*/
        Button cmd_ligas_basicas_crear = (Button) findViewById(R.id.perfil_ligas_basicas_crear);
        cmd_ligas_basicas_crear.setOnClickListener(new BasicaCrearOnClick());
        Button cmd_ligas_basicas_acceder_privada = (Button) findViewById(R.id.perfil_ligas_basicas_acceder_privada);
        // The boolean passed to the Acceder listeners selects the pro variant: false for the basic
        // section, true for the pro section.
        cmd_ligas_basicas_acceder_privada.setOnClickListener(new AccederPrivadaOnClick(false));
        Button cmd_ligas_basicas_acceder_publica = (Button) findViewById(R.id.perfil_ligas_basicas_acceder_publica);
        cmd_ligas_basicas_acceder_publica.setOnClickListener(new AccederPublicaOnClick(false));
  
        Button cmd_ligas_pro_crear = (Button) findViewById(R.id.perfil_ligas_pro_crear);
        cmd_ligas_pro_crear.setOnClickListener(new ProCrearOnClick());
        Button cmd_ligas_pro_acceder_privada = (Button) findViewById(R.id.perfil_ligas_pro_acceder_privada);
        cmd_ligas_pro_acceder_privada.setOnClickListener(new AccederPrivadaOnClick(true));
        Button cmd_ligas_pro_acceder_publica = (Button) findViewById(R.id.perfil_ligas_pro_acceder_publica);
        cmd_ligas_pro_acceder_publica.setOnClickListener(new AccederPublicaOnClick(true));
  
        Button cmd_torneos_crear = (Button) findViewById(R.id.perfil_torneos_crear);
        cmd_torneos_crear.setOnClickListener(new TorneoCrearOnClick());
        Button cmd_torneos_acceder = (Button) findViewById(R.id.perfil_torneos_acceder);
        cmd_torneos_acceder.setOnClickListener(new TorneoAccederOnClick());
      } catch (Exception e) {
      }
      
      log.d(LOG_TAG,"Actualizar ends");
    }

    /**
     * Joins the general league. No row data is passed, because AccederLigaAsync takes the game
     * from sesion.getJuego().
     */
    private class GeneralAccederOnClick implements View.OnClickListener {
      public void onClick(View v) {
        // The four arguments are tipo, subtipo, liga and pass, in the order AccederLigaAsync reads
        // them. Subtype, name and password are empty for the general league.
        new AccederLigaAsync(v.getContext()).execute("general","","","");
      }
    }

    /**
     * Creating a basic league is not done in the app. The alert only shows the title with the
     * web_bradafen string.
     */
    private class BasicaCrearOnClick implements View.OnClickListener {
      public void onClick(View v) {
        new NetAlert(v.getContext(),getString(R.string.perfil_dialog_crear_liga_basica_title),getString(R.string.web_bradafen)).show();
      }
    }

    /**
     * Fetches the private leagues of one kind and then opens the private join dialog.
     */
    private class AccederPrivadaOnClick implements View.OnClickListener {
      boolean pro;

      public AccederPrivadaOnClick(boolean pro) {
        this.pro = pro;
      }

      public void onClick(View v) {
        // An empty search text is sent, and the pro flag travels as "1" or "0". GetLigasPrivAsync
        // turns it back into a boolean with "1".equals(pro).
        new GetLigasPrivAsync(v.getContext()).execute("", pro ? "1" : "0");      
      }
    }

    private class AccederPublicaOnClick implements View.OnClickListener {
      boolean pro;

      public AccederPublicaOnClick(boolean pro) {
        this.pro = pro;
      }

      public void onClick(View v) {
        new GetLigasPubAsync(v.getContext()).execute("", pro ? "1" : "0");
      }
    }

    private class ProCrearOnClick implements View.OnClickListener {
      public void onClick(View v) {
        new NetAlert(v.getContext(),getString(R.string.perfil_dialog_crear_liga_pro_title),getString(R.string.web_bradafen)).show();
      }
    }

    private class TorneoCrearOnClick implements View.OnClickListener {
      public void onClick(View v) {
        new NetAlert(v.getContext(),getString(R.string.perfil_dialog_crear_torneo_title),getString(R.string.web_bradafen)).show();
      }
    }

    private class TorneoAccederOnClick implements View.OnClickListener {
      public void onClick(View v) {
        new NetAlert(v.getContext(),getString(R.string.perfil_dialog_acceder_torneo_title),getString(R.string.web_bradafen)).show();
      }
    }
    
    /**
     * Opens the help screen scrolled to a section. The toc string set by onCreate ("liga_general",
     * "liga_basica", "liga_pro") is passed as the "toc" extra.
     */
    private class TutorialInfoOnClick implements View.OnClickListener {
        private String toc;

        public TutorialInfoOnClick(String toc) {
          this.toc = toc;
        }

        public void onClick(View v) {
          Intent i = new Intent(v.getContext(), AyudaActivity.class);
          i.putExtra("toc", toc);
          startActivity(i);
        }
    }

    /**
     * Shows a dialog where the user types a private league name and password. The names in
     * ligas_privadas only feed the autocomplete. The typed name is matched to an id later, in
     * AccederLigaAsync.
     */
    private void AccederPrivadaDialog(boolean pro, HashMap<String, String> ligas_privadas) {
        vdialog = getLayoutInflater().inflate(R.layout.perfil_acceder_privada, null);

        // Only the map's values (the league names) are offered. The keys, used as league ids, are
        // looked up again when joining.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, new ArrayList<String> (ligas_privadas.values()));

        AutoCompleteTextView edt_liga = (AutoCompleteTextView) vdialog.findViewById(R.id.perfil_acceder_privada_liga);
        // Suggestions appear only after three characters are typed, so one or two letters show no
        // dropdown.
        edt_liga.setThreshold(3);
        edt_liga.setAdapter(adapter);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (pro) {
            dialog.setTitle(R.string.perfil_dialog_acceder_liga_pro_title);
        }
        else {
            dialog.setTitle(R.string.perfil_dialog_acceder_liga_basica_title);
        }
        dialog.setView(vdialog);

        dialog.setNegativeButton(getString(R.string.btn_cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The two positive buttons differ only in the tipo they send, "liga_pro" or "liga_basica".
        if (pro) {
            dialog.setPositiveButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The fields are read through vdialog when the button is pressed, so the text
                    // is whatever was typed at that moment.
                    EditText edt_liga = (EditText) vdialog.findViewById(R.id.perfil_acceder_privada_liga);
                    EditText edt_pass = (EditText) vdialog.findViewById(R.id.perfil_acceder_privada_pass);

                    new AccederLigaAsync(vdialog.getContext()).execute("liga_pro","privada",edt_liga.getText().toString(),edt_pass.getText().toString());
                }
            });
        }
        else {
            dialog.setPositiveButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EditText edt_liga = (EditText) vdialog.findViewById(R.id.perfil_acceder_privada_liga);
                    EditText edt_pass = (EditText) vdialog.findViewById(R.id.perfil_acceder_privada_pass);

                    new AccederLigaAsync(vdialog.getContext()).execute("liga_basica","privada",edt_liga.getText().toString(),edt_pass.getText().toString());
                }
            });
        }

        dialog.show();
    }

    /**
     * Shows the public leagues of one kind as a tappable list. A tap joins the tapped league by
     * name, without a password, so this dialog has no positive button.
     */
    private void AccederPublicaDialog(boolean pro, HashMap<String, String> ligas_publicas) {
        vdialog = getLayoutInflater().inflate(R.layout.perfil_acceder_publica, null);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new ArrayList<String> (ligas_publicas.values()));

        ListView lis_liga = (ListView) vdialog.findViewById(R.id.perfil_acceder_publica_liga);
        lis_liga.setAdapter(adapter);

        if (pro) {
            lis_liga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The row's text is the league name. AccederLigaAsync searches again with this
                    // name to get its id.
                    new AccederLigaAsync(vdialog.getContext()).execute("liga_pro","publica",parent.getItemAtPosition(pos).toString(),"");
                }
            });
        }
        else {
            lis_liga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    new AccederLigaAsync(vdialog.getContext()).execute("liga_basica","publica",parent.getItemAtPosition(pos).toString(),"");
                }
            });
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (pro) {
            dialog.setTitle(R.string.perfil_dialog_acceder_liga_pro_title);
        }
        else {
            dialog.setTitle(R.string.perfil_dialog_acceder_liga_basica_title);
        }
        dialog.setView(vdialog);

        dialog.setNegativeButton(getString(R.string.btn_cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Runs one join request off the UI thread. The spinner is shown in onPreExecute, the web
     * service is called in doInBackground, and onPostExecute maps the outcome to a message. Fields
     * written in the background are read afterwards in onPostExecute, which AsyncTask runs on the
     * UI thread once the work is done.
     */
    private class AccederLigaAsync extends AsyncTask<String,Void,Integer> {
        private final static String apartado = "AccederLiga";
        /**
         * 0 means no error. 50 is thrown for an unknown or unmatched league, 98 for an
         * unrecognised tipo, 99 for any other exception. Other values come from
         * WSBradafenException.
         */
        private int error = 0;
        private String error_desc = "";
        private Context context;
        private String tipo = "";
        private String subtipo = "";
        private String liga = "";
        private String pass = "";

        public AccederLigaAsync(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            log.d(LOG_TAG,apartado+"  onPreExecute starts");

            // pd_loading is shared by all tasks, so starting a second task before the first
            // finishes would overwrite the reference the first one dismisses.
            pd_loading = ProgressDialog.show(context,
                                             getText(R.string.tos_title),
                                             getText(R.string.perfil_tos_registrando_liga));
            pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pd_loading.setCancelable(false);
            pd_loading.show();

            log.d(LOG_TAG,apartado+"  onPreExecute ends");
        }

        protected Integer doInBackground(final String... args) {
            log.d(LOG_TAG,apartado+"  doInBackground starts");
            int res = 0;
            try {
                // Null arguments keep the "" defaults. Fewer than four arguments throws an index
                // exception, which the generic catch turns into error 99.
                if (args[0]!=null) { tipo = args[0]; }
                if (args[1]!=null) { subtipo = args[1]; }
                if (args[2]!=null) { liga = args[2]; }
                if (args[3]!=null) { pass = args[3]; }

                WSBradafen ws = new WSBradafen(context);
                // For the general league, res is whatever AccederLigaGeneral returns.
                // onPostExecute treats -1 as already enrolled and anything else as the new id.
                if ("general".equals(tipo)) {
                    res = ws.AccederLigaGeneral(sesion.getCpu(), sesion.getIu(), sesion.getJuego());
                }
                else if ("liga_basica".equals(tipo) || "liga_pro".equals(tipo)) {
                    String id_liga = "";

                    if ("privada".equals(subtipo)) {
                        String msj_error = "Liga no existe o no admite nuevos usuarios";

                        // An empty name fails at once with code 50, before any network call.
                        if ("".equals(liga)) {
                            throw new WSBradafenException(50,msj_error);
                        }

                        // The server is searched with the typed name and the pro flag. The
                        // returned map is then scanned for an exact match of the name, and the
                        // matching key becomes id_liga. For example, typing "Amigos" with entries
                        // {"12":"Amigos club","15":"Amigos"} picks "15".
                        HashMap<String, String> res_ligas = ws.BuscarLigaPrivada(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),liga, "liga_pro".equals(tipo) ? "1" : "0");
                        if (res_ligas==null || res_ligas.size()==0) {
                            throw new WSBradafenException(50,msj_error);
                        }
                        for(Map.Entry<String, String> e : res_ligas.entrySet()) {
                            if (liga.equals(e.getValue())) {
                                id_liga = e.getKey();
                                break;
                            }
                        }
                        // If no returned name equals the typed text exactly, for example after a
                        // partial match, the same code 50 error is raised.
                        if ("".equals(id_liga)) {
                            throw new WSBradafenException(50,msj_error);
                        }

                        res = ws.AccederLigaPrivada(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), id_liga, pass);
                    }
                    else {   //publica
                        String msj_error = "Liga no existe o no admite nuevos usuarios";

                        if ("".equals(liga)) {
                            throw new WSBradafenException(50,msj_error);
                        }

                        HashMap<String, String> res_ligas = ws.BuscarLigaPublica(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),liga, "liga_pro".equals(tipo) ? "1" : "0");
                        if (res_ligas==null || res_ligas.size()==0) {
                            throw new WSBradafenException(50,msj_error);
                        }
                        for(Map.Entry<String, String> e : res_ligas.entrySet()) {
                            if (liga.equals(e.getValue())) {
                                id_liga = e.getKey();
                                break;
                            }
                        }
                        if ("".equals(id_liga)) {
                            throw new WSBradafenException(50,msj_error);
                        }

                        res = ws.AccederLigaPublica(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), id_liga);
                    }
                }
                else {
                    // Any tipo other than "general", "liga_basica" or "liga_pro" leaves res at 0
                    // and marks error 98, which onPostExecute reports as a connection failure.
                    error = 98;
                    log.e(LOG_TAG,"Error. Args en AccederLiga incorrecto");
                }
            } catch (WSBradafenException wse) {
                log.i(LOG_TAG,wse.getMessage());
                error = wse.getError_code();
                error_desc = wse.getError_desc();
            } catch (Exception loge) {
                error = 99;
                log.e(LOG_TAG,"Error. "+loge.getMessage());
            }

            log.d(LOG_TAG,apartado+"  doInBackground ends");
            return res;
        }

        protected void onPostExecute(Integer res) {
            log.d(LOG_TAG,apartado+"  onPostExecute starts");
            // The spinner is dismissed before any result dialog or toast, on every path.
            pd_loading.dismiss();

            if (error != 0) {
                // Only code 50 gets a league-specific message, with the name filled in. Every
                // other error code shows the generic no-connection toast.
                if (error==50) {
                    new NetAlert(context,"",getString(R.string.perfil_tos_acceder_error_liga_incorrecta,liga)).show();
                }
                else {
                    Toast.makeText(context,R.string.tos_no_conexion,Toast.LENGTH_LONG).show();    
                }
            }
            else {
                if ("general".equals(tipo)) {
                    // -1 is the only value treated as already enrolled. Any other value counts as
                    // success and is logged as the new id.
                    if (res==-1) {
                        log.i(LOG_TAG,"Ya estaba inscrito en la liga general de "+sesion.getJuego());
                        new NetAlert(context,"",getString(R.string.perfil_tos_ya_inscrito)).show();
                    }
                    else {
                        log.i(LOG_TAG,"AccederLiga Inscrito en la liga general de "+sesion.getJuego()+" con id "+res.toString());

                        // Confirming the success dialog starts a fresh PerfilActivity and finishes
                        // this one, so the rebuilt screen reflects the new enrolment.
                        AlertDialog.Builder dialog1 = new NetAlert(context,"",getString(R.string.perfil_tos_registrado_liga_general));
                        dialog1.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { //vuelve a la pantalla de perfil para actualizar
                                    Intent intent = new Intent(context, PerfilActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                        });

                        dialog1.show();

                    }
                }
                else if ("privada".equals(subtipo) || "publica".equals(subtipo)) {
                    if (res==1) {
                        log.i(LOG_TAG,"AccederLiga Inscrito en la liga "+subtipo+" '"+liga+"'");
                        AlertDialog.Builder dialog1 = new NetAlert(context,"",getString(R.string.perfil_tos_registrado_liga,liga));
                        dialog1.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { //vuelve a la pantalla de perfil para actualizar
                                    Intent intent = new Intent(context, PerfilActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                        });
                        dialog1.show();
                    }
                    else if (res==0) {
                        // Code 0 shows the perfil_tos_acceder_pass_error message.
                        log.i(LOG_TAG,"Contraseña incorrecta al intentar acceder a liga "+subtipo+" "+liga);
                        new NetAlert(context,"",getString(R.string.perfil_tos_acceder_pass_error)).show();
                    }
                    else if (res==2) {
                        log.i(LOG_TAG,"El usuario ya esta registrado en la liga "+subtipo+" "+liga);
                        new NetAlert(context,"",getString(R.string.perfil_tos_acceder_e2,liga)).show();
                    }
                    else if (res==3) {
                        log.i(LOG_TAG,"error al intentar acceder a liga "+subtipo+" "+liga+". res:"+res);
                        new NetAlert(context,"",getString(R.string.perfil_tos_acceder_e3)).show();
                    }
                    else if (res==7) {
                        log.i(LOG_TAG,"error al intentar acceder a liga "+subtipo+" "+liga+". res:"+res);
                        new NetAlert(context,"",getString(R.string.perfil_tos_acceder_e7)).show();
                    }
                    else if (res==8) {
                        log.i(LOG_TAG,"error al intentar acceder a liga "+subtipo+" "+liga+". res:"+res);
                        new NetAlert(context,"",getString(R.string.perfil_tos_acceder_e8)).show();
                    }
                    else {
                        log.e(LOG_TAG,"Error al acceder a liga "+subtipo+" "+liga+". res:"+res);
                        new NetAlert(context,"",getString(R.string.perfil_tos_acceder_error,liga)).show();
                    }
                }
                else {
                    log.e(LOG_TAG,"Error al acceder a liga privada "+liga+". subtipo '"+subtipo+"' no contemplado. res:"+res);
                    new NetAlert(context,"",getString(R.string.perfil_tos_acceder_error,liga)).show();
                }
            }

            log.d(LOG_TAG,apartado+"  onPostExecute ends");
        }
    }

    /**
     * Loads private leagues of one kind and hands them to AccederPrivadaDialog. The arguments are
     * a search text and the pro flag ("1" or "0").
     */
    private class GetLigasPrivAsync extends AsyncTask<String,Void,HashMap<String, String>> {
        private final static String apartado = "GetLigasPriv";
        private int error = 0;
        private String error_desc = "";
        private Context context;
        private String pc = "";
        private String pro = "0";

        public GetLigasPrivAsync(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            log.d(LOG_TAG,apartado+"  onPreExecute starts");

            pd_loading = ProgressDialog.show(context,
                                             getText(R.string.tos_title),
                                             getText(R.string.perfil_tos_obteniendo_ligas_privadas));
            pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_loading.setCancelable(false);
            pd_loading.show();

            log.d(LOG_TAG,apartado+"  onPreExecute ends");
        }

        protected HashMap<String, String> doInBackground(final String... args) {
            log.d(LOG_TAG,apartado+"  doInBackground starts");

            // res starts as an empty map, so when the call throws, an empty map is returned.
            // onPostExecute then shows only the error toast.
            HashMap<String, String> res = new HashMap<String, String>();
            try {
                if (args[0]!=null) { pc = args[0]; }
                if (args[1]!=null) { pro = args[1]; }

                WSBradafen ws = new WSBradafen(context);
                // Only the pro flag changes the search, because the join button always sends an
                // empty search text.
                res = ws.BuscarLigaPrivada(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),pc,pro);
            } catch (WSBradafenException wse) {
                log.i(LOG_TAG,wse.getMessage());
                error = wse.getError_code();
                error_desc = wse.getError_desc();
            } catch (Exception loge) {
                error = 99;
                log.e(LOG_TAG,"Error. "+loge.getMessage());
            }

            log.d(LOG_TAG,apartado+"  doInBackground ends");
            return res;
        }

        protected void onPostExecute(HashMap<String, String> res) {
            log.d(LOG_TAG,apartado+"  onPostExecute starts");
            pd_loading.dismiss();

            // Any non-zero error, whether from the service or code 99, shows the same
            // no-connection toast, and no dialog opens.
            if (error != 0) {
                Toast.makeText(context,R.string.tos_no_conexion,Toast.LENGTH_LONG).show();
            }
            else {
                // The stored flag is turned back into the boolean that picks the pro title and the
                // "liga_pro" tipo inside the dialog.
                AccederPrivadaDialog("1".equals(pro),res);
            }

            log.d(LOG_TAG,apartado+"  onPostExecute ends");
        }
    }

    /**
     * Public counterpart of GetLigasPrivAsync. It calls BuscarLigaPublica and opens
     * AccederPublicaDialog with the result.
     */
    private class GetLigasPubAsync extends AsyncTask<String,Void,HashMap<String, String>> {
        private final static String apartado = "GetLigasPub";
        private int error = 0;
        private String error_desc = "";
        private Context context;
        private String pc = "";
        private String pro = "0";

        public GetLigasPubAsync(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            log.d(LOG_TAG,apartado+"  onPreExecute starts");

            pd_loading = ProgressDialog.show(context,
                                             getText(R.string.tos_title),
                                             getText(R.string.perfil_tos_obteniendo_ligas_publicas));
            pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_loading.setCancelable(false);
            pd_loading.show();

            log.d(LOG_TAG,apartado+"  onPreExecute ends");
        }

        protected HashMap<String, String> doInBackground(final String... args) {
            log.d(LOG_TAG,apartado+"  doInBackground starts");

            HashMap<String, String> res = new HashMap<String, String>();
            try {
                if (args[0]!=null) { pc = args[0]; }
                if (args[1]!=null) { pro = args[1]; }

                WSBradafen ws = new WSBradafen(context);
                // The same empty search text and pro flag as the private variant, sent to the
                // public search.
                res = ws.BuscarLigaPublica(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),pc,pro);
            } catch (WSBradafenException wse) {
                log.i(LOG_TAG,wse.getMessage());
                error = wse.getError_code();
                error_desc = wse.getError_desc();
            } catch (Exception loge) {
                error = 99;
                log.e(LOG_TAG,"Error. "+loge.getMessage());
            }

            log.d(LOG_TAG,apartado+"  doInBackground ends");
            return res;
        }

        protected void onPostExecute(HashMap<String, String> res) {
            log.d(LOG_TAG,apartado+"  onPostExecute starts");
            pd_loading.dismiss();

            if (error != 0) {
                Toast.makeText(context,R.string.tos_no_conexion,Toast.LENGTH_LONG).show();
            }
            else {
                // The map's values become the list rows. Tapping one runs AccederLigaAsync with
                // tipo "liga_pro" or "liga_basica", chosen by this flag.
                AccederPublicaDialog("1".equals(pro),res);
            }

            log.d(LOG_TAG,apartado+"  onPostExecute ends");
        }
    }
}
