/*
 * Feeds a list view with guide content entries, each row showing a title and its text in the
 * Ubuntu typeface. The adapter holds the caller's list by reference, and updateItems swaps it and
 * triggers a redraw. Rows are recycled, so the typeface is applied only when a row is first
 * inflated, while both texts are set on every bind.
 */
package br.gov.cyraren.android.voos.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.gov.cyraren.R;
import br.gov.cyraren.android.voos.modelo.ConteudoGuia;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.List;

public class ConteudoGuiaAdapter extends BaseAdapter {
	/**
	 * Not final because updateItems replaces it; edits to this list elsewhere appear only after
	 * notifyDataSetChanged.
	 */
	private List<ConteudoGuia> itens;
	private final int resourceId;
	private final LayoutInflater inflater;
	private final AssetManager assetManager;

	public ConteudoGuiaAdapter(Context context, int textViewResourceId,
			List<ConteudoGuia> objects) {
		resourceId = textViewResourceId;
		itens = objects;
		inflater = LayoutInflater.from(context);
		assetManager = context.getAssets();
	}

	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public ConteudoGuia getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when entries are reordered or the list is
		// replaced.
		return position;
	}

	public void updateItems(List<ConteudoGuia> itens) {
		this.itens = itens;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(resourceId, parent, false);
			// Done only on inflation, since a recycled row keeps the typeface it got here.
			VoosOnlineUtils.setTypefaceById(view,
					VoosOnlineTypeface.UBUNTU.getTypeface(assetManager),
					R.id.texto_titulo, R.id.texto_descricao);
		} else {
			view = convertView;
		}

		ConteudoGuia conteudo = getItem(position);

		TextView textoTitulo = (TextView) view.findViewById(R.id.texto_titulo);
		textoTitulo.setText(conteudo.getTitulo());

		TextView textoDescricao = (TextView) view.findViewById(R.id.texto_descricao);
		// Both texts are set on every bind so a recycled row never keeps the previous entry's
		// content.
		textoDescricao.setText(conteudo.getTexto());

		return view;
	}
}
