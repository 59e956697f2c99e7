/*
 * Backs a ranking list with Player rows showing rank, nickname, shot count, display time and a
 * trophy icon. addPlayers replaces the content and notifies observers. getView inflates a row or
 * recycles one through its tagged ViewHolder, binds the player at that position and alternates the
 * background.
 */
package fr.quabelia.goldenbarre.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.models.Player;

import java.util.ArrayList;
import java.util.List;

public class PlayerArrayAdapter extends BaseAdapter {
  private List<Player> mPlayers;
  private Context mContext;
  private LayoutInflater mInflater;

  public PlayerArrayAdapter(Context context) {
    mContext = context;
    mInflater =
        (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mPlayers = new ArrayList<Player>();

  }

  /**
   * Clears before copying, so each call replaces the ranking and a null list empties it;
   * notifyDataSetChanged triggers the redraw.
   */
  public void addPlayers(List<Player> players) {
    mPlayers.clear();
    if (players != null) {
      mPlayers.addAll(players);
    }

    notifyDataSetChanged();
  }


  @Override
  public int getCount() {
    return mPlayers.size();
  }

  @Override
  public Object getItem(int position) {
    return mPlayers.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder= null;

    if(convertView != null){

      holder = (ViewHolder)convertView.getTag();
    }else{
      convertView = mInflater.inflate(R.layout.block_ranking_list_cell, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    }

    Player player = (Player)getItem(position);

    // Concatenation yields a String, so the text overload of setText is used; an int would instead
    // select the overload that looks up a string resource id.
    String rank = player.getRank() + "";

    holder.rank.setText(rank);
    // Prefixing with an empty string forces text output, and a null value is shown as the text
    // "null".
    holder.nickname.setText("" + player.getNickname());
    holder.score.setText("" + player.getShoots());
    holder.time.setText(player.getTimeDisplay());
    // INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same whether or
    // not the trophy shows.
    holder.trophy.setVisibility(player.isPrevious() ? View.VISIBLE : View.INVISIBLE);

    // Even rows (0, 2, 4...) get the dark background; odd rows are reset because recycled rows
    // keep their previous background.
    if (position % 2 == 0) {
      convertView.setBackgroundResource(R.color.gb_dark_alpha);
    } else {
      convertView.setBackgroundResource(android.R.color.transparent);
    }

    return convertView;
  }


  /**
   * Holds the row's child views so findViewById runs once per inflated row rather than on every
   * bind.
   */
  static class ViewHolder {
    TextView rank;
    TextView nickname;
    TextView score;
    TextView time;
    ImageView trophy;


    public ViewHolder(View view) {

      rank = (TextView) view.findViewById(R.id.rank);

      nickname = (TextView) view.findViewById(R.id.nickname);

      score = (TextView) view.findViewById(R.id.score);

      time = (TextView) view.findViewById(R.id.time);

      trophy = (ImageView) view.findViewById(R.id.trophy);

    }

  }

}
