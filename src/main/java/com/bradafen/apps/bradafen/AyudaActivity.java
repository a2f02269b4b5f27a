/*
 * Shows help pages as swipeable fragments in a ViewPager with a circle indicator. The intent extra
 * "apartado" picks the layout and the page set: "comojugar" gives a single page, and any other
 * value, including a missing one, gives five topic pages. For those five pages the "toc" extra
 * then chooses which page opens first. Each page is an AyudaContenidoFragment built from a topic
 * key, and analytics tracking is started in onStart and stopped in onStop.
 */
package com.bradafen.apps.bradafen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.NetLog;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AyudaActivity extends FragmentActivity {
	// ----------------------------------------------------------
	//	CONSTANTES
	// ----------------------------------------------------------	
	private static final String LOG_TAG = "NTLGA - AyudaTutorialActivity";
	
	// ----------------------------------------------------------
	//	VARIABLES
	// ----------------------------------------------------------	
	/** Log */
	private NetLog log;	
	/**
	 * Defaults to "ayuda", but becomes null when extras exist without this key; null then falls
	 * through to the five-page branch.
	 */
	private String apartado = "ayuda";
	
	/** ViewPager */
	ViewPager pager = null;
	
	public void onCreate(Bundle savedInstanceState) {
		
		// Stays "" when there are no extras, or becomes null when the key is absent; either way no
		// branch below matches and the pager stays on page 0.
		String toc = "";
		// Recuperamos variables pasadas en el intent
		Bundle extras = getIntent().getExtras();		
		if (extras != null) {
			toc = extras.getString("toc");			
			apartado = extras.getString("apartado");
		}		
		
		// Log
		if (this.log == null) this.log = new NetLog(this);
		log.d(LOG_TAG, "onCreate starts");
			
		super.onCreate(savedInstanceState);	
		
		// Quitar el título de la ventana
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		AyudaPagerAdapter adapter = null;
		
		// The no-title feature is requested above, before either setContentView call, because
		// window features must be requested before content is added.
		if ("comojugar".equals(apartado)) {
			setContentView(R.layout.tutorial_full);		
			pager = (ViewPager) findViewById(R.id.tutorial_pager);
			adapter = new AyudaPagerAdapter(getSupportFragmentManager());
			adapter.addFragment(AyudaContenidoFragment.newInstance("iu"));
			pager.setAdapter(adapter);
		}
		else {		
			setContentView(R.layout.tutorial);		
			pager = (ViewPager) findViewById(R.id.tutorial_pager);
			adapter = new AyudaPagerAdapter(getSupportFragmentManager());
			adapter.addFragment(AyudaContenidoFragment.newInstance("juego"));
			adapter.addFragment(AyudaContenidoFragment.newInstance("tiposjuego"));
			adapter.addFragment(AyudaContenidoFragment.newInstance("liga_general"));
			adapter.addFragment(AyudaContenidoFragment.newInstance("liga_basica"));
			adapter.addFragment(AyudaContenidoFragment.newInstance("liga_pro"));
			pager.setAdapter(adapter);
			
			// Page indices follow the addFragment order above, so toc "liga_basica" opens index 3,
			// the fourth page; "juego" or an unknown value leaves index 0.
			if ("tiposjuego".equals(toc)) {			
				pager.setCurrentItem(1);			
			}
			else if ("liga_general".equals(toc)) {	
				pager.setCurrentItem(2);				
			}
			else if ("liga_basica".equals(toc)) {	
				pager.setCurrentItem(3);				
			}
			else if ("liga_pro".equals(toc)) {	
				pager.setCurrentItem(4);				
			}
		}
		
		// The indicator is bound after the adapter is set, so it sees the final page count, and is
		// told the page the pager opened at.
		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.tutorial_indicator);
		titleIndicator.setViewPager(pager, pager.getCurrentItem());
		
		
		
		log.d(LOG_TAG, "onCreate ends");
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so EasyTracker sees the start and end of the visible
		// lifetime.
		EasyTracker.getInstance().activityStart(this);

	}
 
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	
	/** Adaptador para el viewpager */
	private class AyudaPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Pages are kept in the order they are added. The list must be filled before setAdapter,
		 * because getCount and getItem read it directly.
		 */
		List<Fragment> fragments = new ArrayList<Fragment>();

		public AyudaPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment) {

			fragments.add(fragment);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Returns the instance added at that position; the pager asks only for positions from
			// 0 to getCount()-1.
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}	
}
