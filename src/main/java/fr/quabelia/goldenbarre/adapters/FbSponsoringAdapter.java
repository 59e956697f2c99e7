/*
 * Feeds a list view with Facebook users, one row per GraphUser showing the name and profile
 * picture. addUsers swaps the whole backing list and notifies observers. getView then reuses
 * recycled rows through a ViewHolder kept in each row's tag, and shades even rows.
 */
package fr.quabelia.goldenbarre.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

import fr.quabelia.goldenbarre.R;

import java.util.ArrayList;
import java.util.List;

public class FbSponsoringAdapter extends BaseAdapter {
  private List<GraphUser> mUsers;
  private Context mContext;
  private LayoutInflater mInflater;

  public FbSponsoringAdapter(Context context) {
    mContext = context;
    mInflater =
        (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mUsers = new ArrayList<GraphUser>();
  }

  /**
   * The list is cleared before copying, so each call replaces the previous content and a null
   * argument leaves the adapter empty; notifyDataSetChanged makes the attached list view redraw.
   */
  public void addUsers(List<GraphUser> users) {
    mUsers.clear();
    if (users != null) {
      mUsers.addAll(users);
    }

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mUsers.size();
  }

  @Override
  public Object getItem(int position) {
    return mUsers.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id points at whatever user sits at that index after
    // the latest addUsers.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder= null;

    if(convertView != null){
      holder = (ViewHolder)convertView.getTag();
    }else{
      convertView = mInflater.inflate(R.layout.block_sponsor_list_cell, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    }

    GraphUser user = (GraphUser)getItem(position);


    holder.nickname.setText(user.getName());
    holder.picture.setProfileId(user.getId());

    // Positions are zero-based, so rows 0, 2, 4 get the dark background. Odd rows must be reset to
    // transparent because a recycled row may still carry the dark background from an earlier
    // position.
    if (position % 2 == 0) {
      convertView.setBackgroundResource(R.color.gb_dark_alpha);
    } else {
      convertView.setBackgroundResource(android.R.color.transparent);
    }

    return convertView;
  }


  static class ViewHolder {
    ProfilePictureView picture;
    TextView nickname;

    public ViewHolder(View view) {

      picture = (ProfilePictureView) view.findViewById(R.id.picture);

      nickname = (TextView) view.findViewById(R.id.nickname);
    }

  }

}
