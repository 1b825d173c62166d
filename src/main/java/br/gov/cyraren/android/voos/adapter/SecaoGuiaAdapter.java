/*
 * Lists guide sections, each row showing the section name in the Ubuntu typeface and an icon read
 * from a file in the app's private "guia" directory. The file is named after the section id plus
 * "_img". When the file is missing or cannot be decoded, a bundled drawable is shown instead. Rows
 * are recycled, and updateItems swaps the list and triggers a redraw.
 */
package br.gov.cyraren.android.voos.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.SecaoGuia;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.io.File;
import java.util.List;

public class SecaoGuiaAdapter extends BaseAdapter {
	private List<SecaoGuia> itens;
	private final int resourceId;
	private final File imagensGuiaDir;
	private final LayoutInflater inflater;
	private final AssetManager assetManager;

	public SecaoGuiaAdapter(Context context, int textViewResourceId,
			List<SecaoGuia> objects) {
		resourceId = textViewResourceId;
		itens = objects;
		inflater = LayoutInflater.from(context);
		assetManager = context.getAssets();
		// getDir creates the private directory if it does not exist yet, so the icon lookups below
		// always have a folder to check.
		imagensGuiaDir = context.getDir("guia", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public SecaoGuia getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void updateItems(List<SecaoGuia> itens) {
		this.itens = itens;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(resourceId, parent, false);
			VoosOnlineUtils.setTypefaceById(view,
					VoosOnlineTypeface.UBUNTU.getTypeface(assetManager),
					R.id.texto_secao);
		} else {
			view = convertView;
		}

		SecaoGuia secaoGuia = getItem(position);

		TextView textoSecao = (TextView) view.findViewById(R.id.texto_secao);
		textoSecao.setText(secaoGuia.getNome());

		ImageView iconeSecao = (ImageView) view.findViewById(R.id.icone_secao);

		// Example: a section with id 7 looks for the file "7_img" in that directory.
		File arquivoImagem = new File(imagensGuiaDir, secaoGuia.getId()
				+ "_img");
		if (arquivoImagem.exists()) {
			// The file is decoded from disk every time a row is bound, including recycled rows.
			Bitmap imagemSecao = BitmapFactory.decodeFile(arquivoImagem
					.getAbsolutePath());
			// decodeFile returns null when the file is not a decodable image. Both fallbacks reset
			// the icon, so a recycled row never keeps the previous section's image.
			if (imagemSecao != null)
				iconeSecao.setImageBitmap(imagemSecao);
			else
				iconeSecao.setImageResource(R.drawable.durante_voo);
		} else
			iconeSecao.setImageResource(R.drawable.durante_voo);

		return view;
	}
}
