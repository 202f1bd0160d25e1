package bash.org.ru.androidwidget.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Окно "О программе" с табами и кнопкой Google+.
 */
public class BORAWAboutDialog extends FragmentActivity 
    /*
     *  Реализация интерфейса ConnectionCallbacks для Google+
     */
    implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String LOG_TAG = "BORAWAboutDialog";
	// Ключ в настройках, сигнализирующий о том, была ли нажата кнопка "OK"
	private static final String KEY_BUTTON_VOTE_PRESSED = "BVP";

	private static final String MARKET_URL = "market://details?id=bash.org.ru.androidwidget";
	private static final String PLUS_ONE_URL = "https://play.google.com/store/apps/details?id=bash.org.ru.androidwidget";
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	/**
	 * Static so the static fragment class can read it. initButtons sets it, and
	 * initAboutTabContent appends it to the "About" text. An empty value means the request is left
	 * out.
	 */
	private static String strRequestPlusOne;

	// Ключ, под которым сохраняется номер текущего таба в Bundle
	public static final String SAVED_TAB_NUMBER = "BORAWAboutDialog.tab_to_show";

	// Кнопка "OK"
	private Button mBtnOk; 
	// Кнопка "Отмена"
	private Button mBtnCancel; 

    //
    // Компоненты для вкладок
    //

	public static final int TAB_NUM_ABOUT = 0;
	/**
	 * Tab indices run 0, 1, 2 without gaps. They must match getCount and the switch cases in the
	 * adapter and the fragment.
	 */
	public static final int TAB_NUM_CHANGELOG = TAB_NUM_ABOUT + 1;
	public static final int TAB_NUM_THANX = TAB_NUM_CHANGELOG + 1;
	AboutDialogPagerAdapter mTabsAdapter;

	ViewPager mTabsPager;

    //
    // Компоненты для Google+
    //

    public static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    PlusOneButton mPlusOneButton;
    PlusClient mPlusClient;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.AboutDialog_Title));
        setContentView(R.layout.about_dlg);

        // -- Настраиваем View страниц
        mTabsPager = (ViewPager) findViewById(R.id.aboutdlg_view_flipper);
        mTabsAdapter = new AboutDialogPagerAdapter(getSupportFragmentManager(), getBaseContext());
        mTabsPager.setAdapter(mTabsAdapter);

        // -- Для кнопки Google+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	// Stays null below FROYO. Every later use checks for null first.
        	mPlusClient = new PlusClient(this, this, this);
		}
        
        // Must run after the adapter and mPlusClient are created. It calls notifyDataSetChanged on
        // the adapter and checks mPlusClient for null.
        initButtons();
        
        // -- Читаем Intent и активируем нужную вкладку (без extras остается первая)
        if (getIntent().getExtras() != null)
        	onRestoreInstanceState(getIntent().getExtras());
    }

    @Override
	public void onSaveInstanceState(Bundle saveHere) {
    	// Сохраняем текущую вкладку. Будем показывать ее же при следующем пересоздании Activity
		super.onSaveInstanceState(saveHere);
		// onRestoreInstanceState reads this back to reopen the same tab after recreation.
		saveHere.putInt(SAVED_TAB_NUMBER, mTabsPager.getCurrentItem());
	}

	@Override
	public void onRestoreInstanceState(Bundle fromHere) {
		// onCreate also calls this with the Intent extras, so a caller can choose the opening tab
		// by passing SAVED_TAB_NUMBER.
		super.onRestoreInstanceState(fromHere);
    	// Включаем в окне нужную страницу
		int tabNum = fromHere.getInt(SAVED_TAB_NUMBER, -1);
		// The -1 default means no tab was requested, so the pager keeps its current page.
		if (tabNum >= 0) {
			mTabsPager.setCurrentItem(tabNum, true);
		}
	}

	/**
	 * Инициализируем кнопки диалога
	 */
	private void initButtons () {
    	// Получаем интент под Маркет
    	final Intent go2Market = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL));
    	// Установлен ли андроид-маркет
    	boolean market = BORAWUtils.isCallableIntent(go2Market);
    	// Признак того, что пользователь уже голосовал
    	boolean bMeVoted = BORAWApplication.preferencesReader().getBoolean(KEY_BUTTON_VOTE_PRESSED, false);
    	// Онлайн?
    	final boolean online = BORAWUtils.isOnline();
    	
    	// Текст для кнопок
		String strCancelBtnTxt = "";
    	String strOkBtnTxt = "";

		// Выбираем текст кнопок
		if (bMeVoted) {
    		strCancelBtnTxt = getString(R.string.aboutDlgCancelVoted);
    		strOkBtnTxt = getString(R.string.aboutDlgOkVoted);
    	} else {
    		// With no Market, both buttons use the "voted" texts, as if the user had already
    		// voted.
    		strCancelBtnTxt = market ? getString(R.string.aboutDlgCancel) : getString(R.string.aboutDlgCancelVoted);
    		strOkBtnTxt = market ? getString(R.string.aboutDlgOk) : getString(R.string.aboutDlgOkVoted);
    	}
		
		// Offline overrides the Cancel text whatever the vote state is.
		if (!online) {
		   	strCancelBtnTxt = getString(R.string.aboutDlgCancelVoted);
		}
    	
    	/// Выводим Ок, если есть Маркет и подключение к сети.
    	mBtnOk = (Button)findViewById(R.id.aboutDlgOk);
    	// OK is shown only when the Market is callable and the device is online. Otherwise only
    	// Cancel remains.
    	if (market && online) {
	    	mBtnOk.setText(strOkBtnTxt);
	    	mBtnOk.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
		            if (online) {
		            	try {
		            		// Переходим в маркет по нажатию на кнопку
		    				startActivity(go2Market);
		    				// Нажата. Запоминаем, чтобы больше не спрашивать
							BORAWApplication.saveBoolSetting(KEY_BUTTON_VOTE_PRESSED, true);
		            	} catch (ActivityNotFoundException e) {
		    				// Или выводим сообщение, что маркета нет
		            		BORAWUtils.showMessage(Toast.LENGTH_LONG, getString(R.string.HereIsNoMarketMsg));
		            	}
		            } else {
		            	// Нет подключения к сети
		            	BORAWUtils.showMessage(Toast.LENGTH_LONG, Html.fromHtml(getString(R.string.NoCareerMessage)));
		            }
					// The dialog closes after any OK click, whether or not the Market opened. The
					// vote flag is saved only when startActivity did not throw.
					finish();
				}
			});
    	} else {
    		// Убираем кнопку ОК
    		mBtnOk.setVisibility(View.GONE);
    	}

    	// -- Настраиваем кнопку "Отмена"
    	mBtnCancel = (Button)findViewById(R.id.aboutDlgCancel);
    	mBtnCancel.setText(strCancelBtnTxt);
    	mBtnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

    	// -- Кнопка Google+

        mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_small_button);
        // Without a Plus client (below FROYO) or without a network, the +1 button is hidden and
        // the request text becomes empty. That drops the request from the "About" tab.
        if (null != mPlusClient && online) {
        	strRequestPlusOne = getString(R.string.plusOneRequest);
        } else {
        	hidePlusOneButton();
        	strRequestPlusOne = "";
        }

        // -- Чтобы перерисовался адаптер страниц
        mTabsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart () {
    	super.onStart();
        if (null != mPlusClient) {
            // connect here is paired with disconnect in onStop.
            mPlusClient.connect();
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (null != mPlusClient) {
            // The button is re-initialized on every resume, with PLUS_ONE_REQUEST_CODE as its
            // request code.
            mPlusOneButton.initialize(mPlusClient, PLUS_ONE_URL, PLUS_ONE_REQUEST_CODE);
        }
    }
    
    @Override
    protected void onStop () {
    	super.onStop();
        if (null != mPlusClient) {
            mPlusClient.disconnect();
        }
    }

    //-- Плюсовые методы

    @Override
    public void onConnected () {
        // User is now signed in. Any needed adjustments to your UI
        // can be made here.
    }

    @Override
    public void onDisconnected() {
        // User is now signed out. Any needed adjustments to your UI
        // can be made here.
    }

    void hidePlusOneButton () {
        // Guards against the button being absent from the layout.
        if (mPlusOneButton != null)
        	mPlusOneButton.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionFailed (ConnectionResult connectionResult) {
    }

    /**
     * Наш адаптер страниц в окне "О программе"
     *
     */
	private static class AboutDialogPagerAdapter extends FragmentStatePagerAdapter {
		public AboutDialogPagerAdapter(FragmentManager fm, Context ctx) {
			super(fm);
	    	// Titles are kept in static fields, and each new adapter overwrites them with the
	    	// current resource strings.
	    	sTitleAbout = ctx.getResources().getString(R.string.AboutDialogTabTitle_About);
	    	sTitleChangeLog = ctx.getResources().getString(R.string.AboutDialogTabTitle_Changelog);
	    	sTitleThanx = ctx.getResources().getString(R.string.AboutDialogTabTitle_Thanx);
		}

		static CharSequence sTitleAbout;
		static CharSequence sTitleChangeLog;
		static CharSequence sTitleThanx;

		/** 
		 * Фабрика фрагментов-табов
		 */
		@Override
		public Fragment getItem(int i) {
			// A new fragment for each position. The index travels in the arguments, so a fragment
			// recreated by the framework still knows its tab.
			Fragment fragment = new AboutDialogFragment();
			Bundle args = new Bundle();
			args.putInt(AboutDialogFragment.ARG_NUMBER, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal the number of TAB_NUM_* constants.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0..2 get the literal "Unknown" title.
			CharSequence res = "Unknown";
			switch (position) {
			case TAB_NUM_ABOUT : res = sTitleAbout;
			break;
			case TAB_NUM_CHANGELOG : res = sTitleChangeLog;
			break;
			case TAB_NUM_THANX : res = sTitleThanx;
			break;
			}
			return res;
		}
		
	}

	/**
	 * Фрагмент, заполняющий страницу ViewPager'а
	 *
	 */
    public static class AboutDialogFragment extends Fragment {

        public static final String ARG_NUMBER = "BORAWAboutDialog.AboutDialogFragment.tab_number";
        /**
         * Changelog and thanks texts are built once per process and then reused. strAbout is
         * rebuilt on every view because strRequestPlusOne may change.
         */
        private static Spanned strChangeLog = null;
        private static Spanned strThanx = null;
        private static Spanned strAbout = null;

		/**
		 * Возвращаем настроенный View для одной страницы PagerView
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			int iTabNum = getArguments().getInt(ARG_NUMBER, -1);
			if (iTabNum >= 0) {
				switch (iTabNum) {
				case TAB_NUM_ABOUT: return initAboutTabContent(inflater, container);
				case TAB_NUM_CHANGELOG: return initChangelogTabContent(inflater, container);
				case TAB_NUM_THANX: return initThanxTabContent(inflater, container);
				}
			}
			// An unknown or missing index yields no view.
			return null;
		}

		/**
		 * Инициализируем контент таба "О программе"
		 */
		private View initAboutTabContent(LayoutInflater inflater, ViewGroup container) {
			// Формируем строчку "О программе:"
			boolean addPlusOneRequest = strRequestPlusOne != null && !TextUtils.isEmpty(strRequestPlusOne);
			String txt = getString(R.string.aboutDlgContent_about, getString(R.string.app_long_name), 
					               getString(R.string.app_version_string)) 
					     + (addPlusOneRequest ? strRequestPlusOne : "");
			strAbout = Html.fromHtml(txt);
			return fillTab(inflater, container, strAbout);
		}
		
		/**
		 * Инициализируем текст changelog
		 */
		private View initChangelogTabContent(LayoutInflater inflater, ViewGroup container) {
			// The changelog shows the date of its first build. Because of the cache, it keeps that
			// date until the process restarts.
			if (strChangeLog == null) {
				// Форматируем текст "Текущей версии"
				String strToday = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
				String strChanges = getString(R.string.version_description_current, strToday, getString(R.string.app_version_string))
						+ "<small>"
						+ getString(R.string.version_description_prev_delimiter)
						+ getString(R.string.version_description_prev)
						+ "</small>";
				strChangeLog = Html.fromHtml(strChanges);
			}
			return fillTab(inflater, container, strChangeLog);
		}

		/**
		 * Инициализируем контент страницы
		 */
		private View initThanxTabContent(LayoutInflater inflater, ViewGroup container) {
			if (strThanx == null) {
				strThanx = Html.fromHtml(getString(R.string.aboutDlgContent_thanx));
			}
			return fillTab(inflater, container, strThanx);
		}
		
		/**
		 * Inflated with attachToRoot false, because the pager attaches the returned view itself.
		 */
		private View fillTab(LayoutInflater inflater, ViewGroup container, Spanned content) {
			// Наполняем вью нашим маленьким XMLem
			View rootView = inflater.inflate(R.layout.aboutdlg_tab, container, false);
			// После чего ищем TextView в наполненной разметке и выставляем текст
			if (rootView != null) {
				TextView tv = (TextView) rootView.findViewById(R.id.about_tab_tv);
				if (tv != null) {
					// Makes links in the HTML text respond to taps.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setText(content);
				}
			}
			return rootView;
		}
    }
}
