/*
 * Popup asking whether the current user will take part in the next match, with their stored phone
 * number prefilled for editing. initFragment fills the phone field and the period description from
 * the stored user and period. onClick records the answer in analytics. On yes it may push a user
 * update and posts a participation, and on either answer EndGameFragment replaces this popup. The
 * phoneEdit field is the only state the two methods share, so initFragment must run before any
 * click.
 */
package fr.quabelia.goldenbarre.fragments.popups;

import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.FollowAnalyticsUtils;
import fr.quabelia.goldenbarre.Utils.StorageUtils;
import fr.quabelia.goldenbarre.fragments.GoldenBarreBaseFragment;
import fr.quabelia.goldenbarre.models.Participation;
import fr.quabelia.goldenbarre.models.Period;
import fr.quabelia.goldenbarre.models.User;
import fr.quabelia.goldenbarre.network.webservices.generic.WebservicesFactory;

public class ParticipationPhoneFragment extends GoldenBarreBaseFragment
        implements View.OnClickListener {

    /**
     * Set in initFragment and read on the yes click to get the number as the user left it.
     */
    EditText phoneEdit;

    @Override
    public void onDetach(){
        super.onDetach();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_participation_phone;
    }

    @Override
    protected View initFragment(View v) {
        // Requires both a stored user and a stored period, since getPhone and getDescen are called
        // on them below without a null check.
        User user = StorageUtils.getCurrentUser(getActivity());
        Period period = StorageUtils.getCurrentPeriod(getActivity());
        v.findViewById(R.id.btn_yes).setOnClickListener(this);
        v.findViewById(R.id.btn_no).setOnClickListener(this);

        phoneEdit = (EditText) v.findViewById(R.id.phone);
        phoneEdit.setText(user.getPhone());

        TextView phoneTextView = (TextView) v.findViewById(R.id.text_phone);
        // The label resource is parsed as HTML so markup inside the string renders as styling.
        phoneTextView.setText(Html.fromHtml(getString(R.string.popup_participation_phone_phone)));

        // The English description is the default and is replaced by the French one only when the
        // locale country equals "fr" ignoring case; country "FR" picks getDescfr, while "BE" keeps
        // getDescen.
        String periodText= period.getDescen();

        if (getResources().getConfiguration().locale.getCountry().toLowerCase().equalsIgnoreCase("fr")) {
            periodText=period.getDescfr();
        }

        TextView participationText = (TextView) v.findViewById(R.id.participation_text);
        participationText.setText(periodText);

        return v;
    }

    @Override
    protected void destroyFragment() {
    }

    @Override
    protected void detachFragment() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                FollowAnalyticsUtils.registerParticipation(true);
                User user = StorageUtils.getCurrentUser(getActivity());


                // The typed number is passed to isUserFieldToUpdate, and only when that returns
                // true is the user sent to updateUser, with null for the last two arguments.
                String phone = phoneEdit.getText().toString();
                if(user.isUserFieldToUpdate(getActivity(), phone)) {
                    WebservicesFactory.updateUser(getActivity(),user,null,null);
                }

                // The participation carries only the next-match flag and the user id. It is posted
                // whether or not the update above ran, and EndGameFragment replaces this popup
                // right after the call.
                Participation participation = new Participation();
                participation.setNextmatch(true);
                participation.setUser(user.getId());
                WebservicesFactory.participation(getActivity(),user,participation,null,null);

                removeAndDisplayFragment(EndGameFragment.class);
                break;
            // Declining only records the answer in analytics; no request goes through
            // WebservicesFactory.
            case R.id.btn_no:
                FollowAnalyticsUtils.registerParticipation(false);
                removeAndDisplayFragment(EndGameFragment.class);
                break;
        }
    }

}
