package com.telrenor.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter para o preenchimento do recycleview que lista os mapas. Utiliza três tipos de ViewHolders (vazio, header e mapa)
 */
public class MapAdapter extends RecyclerView.Adapter {

	/**
	 * Adapter view types. They differ from the ItemModel codes (0 and 1), which getItemViewType
	 * translates; EMPTY_VIEW must stay distinct from both others.
	 */
	private static final int TYPE_HEADER = 11;
	private static final int TYPE_MAP = 12;
	private static final int EMPTY_VIEW = 10;
	private final OnItemClickListener listener;
	List<ItemModel> listaItens;
	private final Activity currentActivity;


	//Modelo que pode ser um Header Model ou um Map Model (que herdam deste modelo)
	private abstract class ItemModel {
		/**
		 * Model-level codes returned by getType. onBindViewHolder and remove compare against
		 * these; they are never handed to RecyclerView directly.
		 */
		public static final int TYPE_HEADER = 0;
		public static final int TYPE_MAP = 1;
		abstract public int getType();
	}

	//Model do Header
	public class HeaderItem extends ItemModel {

		private String header;

		public HeaderItem(String header) {
			this.header = header;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		@Override
		public int getType() {
			return TYPE_HEADER;
		}
	}

	//Model do Mapa
	public class MapItem extends ItemModel {

		private GISagriMap map;

		public MapItem(GISagriMap map) {
			this.map = map;
		}

		public GISagriMap getMap() {
			return map;
		}

		public void setMap(GISagriMap map) {
			this.map = map;
		}

		@Override
		public int getType() {
			return TYPE_MAP;
		}

	}

	/**
	 * Insere e categoriza os mapas que serão mostrados no recycleview na seguinte ordem:
	 * 1- Mapas próximos
	 * 2- Outros mapas
	 *
	 * @param listaMapas      os mapas a serem listados
	 * @param groupItems      se verdadeiro, adiciona um header antes de cada grupo,
	 *                        senão somente preenche o array correspondente
	 * @param listener        listener que altera o mapa atual
	 * @param currentActivity activity onde a lista é exibida
	 */
	public MapAdapter(List<GISagriMap> listaMapas, boolean groupItems, OnItemClickListener listener, Activity currentActivity){
		// Two passes put every nearby map before every other map, keeping input order inside each
		// group. A header is added only when groupItems is true and its group has at least one
		// map. Example: [A far, B near, C far] grouped gives [nearby header, B, other header, A,
		// C]; ungrouped gives [B, A, C].
		this.listener = listener;
		this.currentActivity = currentActivity;
		this.listaItens = new ArrayList<>();
		boolean addedHeader = false;
		for (GISagriMap m: listaMapas) {
			if(m.isNear()){
				if(!addedHeader && groupItems){
					this.listaItens.add(new MapAdapter.HeaderItem(currentActivity.getString(R.string.offline_maps_nearby_maps)));
					addedHeader = true;
				}
				this.listaItens.add(new MapAdapter.MapItem(m));
			}
		}
		// Reset so the second group gets its own header.
		addedHeader = false;
		for(GISagriMap m: listaMapas) {
			if(!m.isNear()) {
				if (!addedHeader && groupItems) {
					this.listaItens.add(new MapAdapter.HeaderItem(currentActivity.getString(R.string.offline_maps_other_maps)));
					addedHeader = true;
				}
				this.listaItens.add(new MapAdapter.MapItem(m));
			}
		}
	}

	/**
	 * ViewHolder para o Header
	 */
	public class MapViewHeaderViewHolder extends RecyclerView.ViewHolder {

		TextView mapDescription;

		public MapViewHeaderViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.adapter_item_map_header, parentList, false));
			mapDescription = (TextView) itemView.findViewById(R.id.map_header_title);
		}

	}

	/**
	 * ViewHolder para o Mapa
	 */
	public class MapViewHolder extends RecyclerView.ViewHolder {

		TextView mapName;
		TextView mapDescription;
		ImageView mapIcon;

		//pega os campos e coloca no recyclerView
		public MapViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.adapter_item_map, parentList, false));
			mapName = (TextView) itemView.findViewById(R.id.map_title);
			mapDescription = (TextView) itemView.findViewById(R.id.map_description);
			mapIcon = (ImageView) itemView.findViewById(R.id.map_icon);
		}
	}

	/**
	 * ViewHolder da lista vazia, com o botão que abre a tela de download de mapas
	 */
	public class MapEmptyViewHolder extends RecyclerView.ViewHolder {

		public MapEmptyViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.recyclerview_offline_maps_empty, parentList, false));

			Button downloadMaps = (Button) itemView.findViewById(R.id.maps_offline_btn_download_maps);
			downloadMaps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the download screen through the drawer menu; nothing happens if the
					// activity has no nav_view.
					NavigationView navigationView = (NavigationView) currentActivity.findViewById(R.id.nav_view);
					if (navigationView != null) {
						navigationView.getMenu().performIdentifierAction(R.id.nav_download, 1);
					}
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		// EMPTY_VIEW is tested first; any type other than empty or header gets a map holder.
		return viewType == EMPTY_VIEW ? new MapAdapter.MapEmptyViewHolder(parent) : viewType == TYPE_HEADER ? new MapAdapter.MapViewHeaderViewHolder(parent) : new MapAdapter.MapViewHolder(parent);
	}

	@Override
	public int getItemCount() {
		// An empty or null list still reports one row, so the empty-state holder with its download
		// button is shown.
		if (listaItens != null && listaItens.size() > 0)
			return listaItens.size();
		return 1;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

		// Must be tested first: with an empty list, position 0 has no entry and listaItens.get
		// would throw.
		if (holder instanceof MapEmptyViewHolder) {
			//faz nada porque só vai ter um botão no layout

		//Verifica qual é o layout correspondente ao item
		} else if (listaItens.get(position).getType() == ItemModel.TYPE_HEADER) {
			final MapViewHeaderViewHolder viewHolder = (MapViewHeaderViewHolder) holder;

			// Clickable and background are set on every bind because holders are reused across
			// positions.
			viewHolder.itemView.setClickable(false);
			viewHolder.itemView.setBackgroundColor(Color.WHITE);

			//verifica se o recyclerview é um Header (se sim define a label)
			viewHolder.mapDescription.setText(((HeaderItem) listaItens.get(position)).getHeader());

		} else {
			final MapViewHolder viewHolder = (MapViewHolder) holder;

			final GISagriMap item = ((MapItem) listaItens.get(position)).getMap();

			viewHolder.itemView.setClickable(true);
			viewHolder.itemView.setBackgroundColor(Color.WHITE);
			viewHolder.mapName.setVisibility(View.VISIBLE);
			viewHolder.mapName.setText(item.getName());
			viewHolder.mapDescription.setVisibility(View.VISIBLE);
			viewHolder.mapDescription.setText(item.getDescription());

			if (listener != null) {
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(item);
					}
				});
			}

			switch (item.getType()){

				case MAPA:
					viewHolder.mapIcon.setImageDrawable(ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.icon_map_runtime));
					break;
				case EDITAVEL:
					viewHolder.mapIcon.setImageDrawable(ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.icon_map_editavel));
					break;
				case WORKFLOW:
					viewHolder.mapIcon.setImageDrawable(ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.icon_map_workflow));
					break;
				default:
					break;

			}

		}
	}

	@Override
	public int getItemViewType(int position) {
		if (listaItens == null || listaItens.size() == 0)
			return EMPTY_VIEW;
		return listaItens.get(position).getType() == ItemModel.TYPE_HEADER ? TYPE_HEADER : TYPE_MAP;
	}

	/**
	 * Retorna o item do arraylist através da sua posição
	 *
	 * @param position a posição do item no recyclerview
	 * @return o mapa na posição única do recyclerview
	 */
	public GISagriMap getItemByPosition(int position) {
		// Only a null list is handled. Position must point at a map row, since a header row fails
		// the MapItem cast.
		if (listaItens == null)
			return null;
		return ((MapItem) listaItens.get(position)).getMap();
	}

	/**
	 * Removes the row, then drops any header whose group no longer has maps. Example: [nearby
	 * header, B, other header, A] with remove(1) leaves [nearby header, other header, A];
	 * nearbyCount is 0, so index 0 is dropped, giving [other header, A].
	 */
	public void remove(int position) {
		if (listaItens.contains(listaItens.get(position))) {
			listaItens.remove(position);

			notifyItemRemoved(position);

			//Procura quantos mapas realmente ainda existem após a remoção do mapa
			int nearbyCount = 0;
			int otherCount = 0;

			for (ItemModel i : listaItens) {
				if (i.getType() == ItemModel.TYPE_MAP) {
					if (((MapItem) i).getMap().isNear())
						nearbyCount++;
					else
						otherCount++;
				}
			}

			//Verifica se os headers não possuem itens correspondentes para a remoção do mesmo
			List<Integer> positionsToDelete = new ArrayList<>();
			for (ItemModel i : listaItens) {
				if (i.getType() == ItemModel.TYPE_HEADER) {
					// Headers are recognised by their text, so it must still equal the string
					// resource the constructor used.
					if (((HeaderItem) i).getHeader().equals(currentActivity.getString(R.string.offline_maps_nearby_maps)) && nearbyCount == 0) {
						positionsToDelete.add(listaItens.indexOf(i));
					} else if (((HeaderItem) i).getHeader().equals(currentActivity.getString(R.string.offline_maps_other_maps)) && otherCount == 0) {
						positionsToDelete.add(listaItens.indexOf(i));
					}
				}
			}

			for (int pos : positionsToDelete) {
				listaItens.remove(pos);
				notifyItemRemoved(pos);
			}
			// With no rows left, the empty-state row takes their place.
			if (listaItens.isEmpty()) notifyItemInserted(0);
		}
	}

	/**
	 * Listener utilizado para alterar o mapa quando o usuário precisar
	 */
	public interface OnItemClickListener {
		void onItemClick(GISagriMap item);
	}

}
