/*
 * Feeds a list view with airport rows, each showing the code and locality joined by " | " on one
 * line and the airport name on another, both in the bold Ubuntu typeface. The adapter holds the
 * caller's list by reference, and updateItems swaps it and asks the view to redraw. Rows are
 * recycled, so the typeface is set only when a row is first inflated, while both texts are
 * rewritten on every bind.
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
import br.gov.cyraren.android.voos.modelo.Aeroporto;
import br.gov.cyraren.android.voos.util.VoosOnlineTypeface;
import br.gov.cyraren.android.voos.util.VoosOnlineUtils;

import java.util.List;

public class AeroportoAdapter extends BaseAdapter {
	/**
	 * Not final because updateItems replaces it; changes made to this list elsewhere appear only
	 * after notifyDataSetChanged runs.
	 */
	private List<Aeroporto> itens;
	private final int resourceId;
	private final LayoutInflater inflater;
	private final AssetManager assetManager;

	public AeroportoAdapter(Context context, int textViewResourceId, List<Aeroporto> objects) {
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
	public Aeroporto getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an airport when the list is reordered
		// or replaced.
		return position;
	}
	
	public void updateItems(List<Aeroporto> itens) {
		this.itens = itens;
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(resourceId, parent, false);
			// A recycled row already has this typeface from its first inflation, so it is applied
			// only here.
			VoosOnlineUtils.setTypefaceById(view,
					VoosOnlineTypeface.UBUNTU_BOLD.getTypeface(assetManager),
					R.id.localAeroporto, R.id.nomeAeroporto);
		} else {
			view = convertView;
		}

		Aeroporto aero = getItem(position);

		TextView siglaAeroporto = (TextView) view.findViewById(R.id.localAeroporto);
		// Example: code "ABC" with locality "Cidade" is shown as "ABC | Cidade".
		siglaAeroporto.setText(aero.getSigla() + " | " + aero.getNomeLocalidade());

		TextView nomeAeroporto = (TextView) view.findViewById(R.id.nomeAeroporto);
		nomeAeroporto.setText(aero.getNome());

		return view;
	}
}
