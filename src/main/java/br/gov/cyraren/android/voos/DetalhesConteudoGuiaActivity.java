/*
 * Displays one guide entry, a title and its text, under a section heading. The caller passes the
 * section name and a parcelable ConteudoGuia under the two key constants. If the extras, the name
 * or the content are missing, the activity finishes without building its toolbar or text.
 */
package br.gov.cyraren.android.voos;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.ConteudoGuia;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.Locale;

public class DetalhesConteudoGuiaActivity extends ActionBarActivity {

	/**
	 * These are intent extra keys, so callers must use these exact strings.
	 */
	public static final String TITULO_SECAO_GUIA = "br.gov.cyraren.android.voos.TITULO_SECAO_GUIA";
	public static final String CONTEUDO_GUIA = "br.gov.cyraren.android.voos.CONTEUDO_GUIA";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VoosOnlineUtils.inicializarExceptionHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guia_conteudo_detalhe);
		VoosOnlineUtils.inicializarSistema(getApplicationContext());
		
		Bundle extras = getIntent().getExtras();
		// finish() does not return from onCreate. The nested else branches are what keep the setup
		// code from running when data is missing.
		if (extras == null) {
			finish();
		} else {
			final String secao = extras.getString(TITULO_SECAO_GUIA);
			if (VoosOnlineUtils.isNullOrEmpty(secao)){
				finish();
			}else{
				final ConteudoGuia conteudo = (ConteudoGuia) extras.getParcelable(CONTEUDO_GUIA);
				if (conteudo == null){
					finish();
				}else{
					Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
					setSupportActionBar(toolbar);
					ActionBar actionBar = getSupportActionBar();
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setHomeButtonEnabled(true);
					actionBar.setTitle(VoosOnlineUtils.makeTypefacedText(secao, VoosOnlineTypeface.UBUNTU, getAssets()));
					LinearLayout layoutConteudo = (LinearLayout)findViewById(R.id.layout_conteudo);
		        	// The title is set in bold and the body in regular weight, both inside
		        	// layout_conteudo.
		        	VoosOnlineUtils.setTypefaceById(layoutConteudo, VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(getAssets()), R.id.texto_titulo);
		        	VoosOnlineUtils.setTypefaceById(layoutConteudo, VoosOnlineTypeface.UBUNTU.getTypeface(getAssets()), R.id.texto_conteudo);
		        	TextView textoTitulo = (TextView)findViewById(R.id.texto_titulo);
		        	// Locale.US keeps the uppercasing independent of the device locale; a Turkish
		        	// locale, for example, would otherwise map i to a dotted capital.
		        	textoTitulo.setText(conteudo.getTitulo().toUpperCase(Locale.US));
		        	TextView textoConteudo = (TextView)findViewById(R.id.texto_conteudo);
		        	textoConteudo.setText(conteudo.getTexto());
				}
			}
		}	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow simply closes the screen.
				finish();
				retorno = true;
				break;
	        default:
	        	retorno = super.onOptionsItemSelected(item);
		}
		return retorno;
	}
	
}
