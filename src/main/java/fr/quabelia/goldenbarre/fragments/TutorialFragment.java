/*
 * Shows the tutorial screen. A tap on the tuto view records the first launch through StorageUtils,
 * then starts the game via the base class.
 */
package fr.quabelia.goldenbarre.fragments;

import android.view.View;

import fr.quabelia.goldenbarre.R;
import fr.quabelia.goldenbarre.Utils.StorageUtils;

/**
 * Tutorial fragment shown at first launch of the application
 *
 */
public class TutorialFragment extends GoldenBarreBaseFragment implements
        View.OnClickListener {
	
    public TutorialFragment() {

        
    }

    

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutorial;
    }

    @Override
    protected View initFragment(View v) {
    	
    	v.findViewById(R.id.tuto).setOnClickListener(this);   	
    	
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
		case R.id.tuto:
			// The flag is written before startGame hands control over to the game.
			StorageUtils.setFirstLaunch(getActivity());
            this.startGame(this);
			break;

		default:
			break;
		}
		
	}
  

}
