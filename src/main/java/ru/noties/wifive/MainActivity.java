/*
 * Chat screen: a message list backed by Adapter over the DataSource database, an input box with a
 * smiley filter and picker, and a side drawer listing the active peers held by WiFiveService. The
 * service is started in onCreate if not already running, bound in onStart with this activity's
 * Messenger as an extra, and unbound in onStop. Messages arriving through that Messenger reach the
 * Handler, which requeries the chat list or refreshes the drawer. Sending needs a bound service;
 * without one the user is offered to enable Wi-Fi, and a receiver registered for that case rebinds
 * on a DO_BIND broadcast. The two static adapters live from onCreate until onDestroy nulls them.
 */
package ru.noties.wifive;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Implements the adapter callbacks isAdapterEmpty, which swaps the list for its empty view, and
 * addToInputText, which prefixes a sender's name to the input.
 */
public class MainActivity extends ActionBarActivity implements Adapter.WiFiveAdapterInterface {

	/**
	 * BIND_SERVICE is the boolean extra the bind receiver checks, DO_BIND is the action it is
	 * registered for, and MESSENGER is the extra key under which doBindService passes the
	 * Messenger.
	 */
	public static final String
			BIND_SERVICE = "wifive_bind_service",
			DO_BIND = "do_bind",
			MESSENGER = "messenger";

	/**
	 * Length in milliseconds of both smiley show and hide animations.
	 */
	private static final int ANIMATION_DURATION = 100;
	
	/**
	 * Message to update adapter
	 */
	public static final int MES_UPDATE_ADAPTER = 3;
	
	/**
	 * Message to update info in drawer
	 */
	public static final int MES_UPDATE_DRAWER_ADAPTER = 6;
	
	/**
	 * Whether the activity is currently resumed
	 */
	public static boolean isActivityShowing = false;
	
	// smiley stuff...
	private boolean smileysOpen = false;
	private ImageView sendButton;
	private ListView listView;
	private ListView mDrawerListView;
	private TextView listViewEmptyView;
	private TextView mDrawerTextView;
	private ImageView drawerImageView;
	private EditText inputText;
	private HorizontalScrollView smileysLayout;
	/**
	 * Both animators are built lazily on the first show or hide and reused afterwards, so they
	 * keep the smileysLayoutHeight value read at that moment.
	 */
	private ValueAnimator animationShowSmileys;
	private ValueAnimator animationHideSmileys;
	private LinearLayout contentLayout;
	/**
	 * Measured once on the first global layout, while the smiley row is still visible; stays 0
	 * until then.
	 */
	private int smileysLayoutHeight = 0;
	
	//drawer layout stuff...
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Kept in step by the drawer toggle callbacks so onBackPressed can close the drawer first.
	 */
	private boolean isDrawerOpen = false;
	
	private PreferencesManager preferencesManager;
	private DataSource dataSource;
	/**
	 * Set when the binding connects and cleared on disconnect; while null, sends show the Wi-Fi
	 * alert and the drawer lists no peers.
	 */
	private WiFiveService service;
	private ServiceConnection serviceConnection;
	/**
	 * Created in onCreate on the main thread, so its messages and the runnables posted to it run
	 * on the UI thread.
	 */
	private Handler handler;
	/**
	 * Wraps the handler; the service receives it in the bind intent, so what it sends lands in
	 * handleMessage.
	 */
	private Messenger messenger;
	
	/**
	 * Static so the adapters are shared across instances; onCreate replaces them and onDestroy
	 * sets them to null.
	 */
	private static Adapter sAdapter;
	private static DrawerAdapter sDrawerAdapter;
	
	/**
	 * Only the first failed send in this activity's life shows the Wi-Fi dialog; the flag is never
	 * reset here, so later failures show a toast.
	 */
	private boolean isAlertWiFiShown = false;
	/**
	 * Tracks the bind receiver so it is unregistered exactly once, either on connect or in
	 * onDestroy.
	 */
	private boolean isBindServiceReceiverRegistered = false;
	
	/**
	 * Prefix inserted when a peer is picked; for the name "peer" it yields "2 peer: ".
	 */
	private static final String NAME_TO_INPUT_TEXT = "2 %s: ";
	
	// layer type switching is only available from Honeycomb on
	private final boolean isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	/**
	 * Listens for DO_BIND while Wi-Fi is being enabled and binds the service when told to.
	 */
	private BroadcastReceiver receiverBindService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		receiverBindService = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// Binds only when the BIND_SERVICE extra is true; a missing extra counts as
					// false.
					boolean doBind = intent.getBooleanExtra(BIND_SERVICE, false);
					if (doBind) {
						doBindService();
					}
				}
			}
		};
		
		preferencesManager = new PreferencesManager(this);
		
		contentLayout = (LinearLayout) findViewById(R.id.container);
		
		mDrawerTextView = (TextView) findViewById(R.id.drawer_item_text_view);
		drawerImageView = (ImageView) findViewById(R.id.drawer_item_image_view);
		LinearLayout drawerRootView = (LinearLayout) findViewById(R.id.drawer_item_root_view);
		drawerRootView.setBackgroundColor(getResources().getColor(R.color.input_text_bg_color));
		drawerImageView.setImageResource(R.drawable.ic_connected);
		
		dataSource = DataSource.getInstance();
		// The connection opened here is closed in onDestroy, after the chat cursor.
		dataSource.openDataBaseConnection(this);

		inputText = (EditText) findViewById(R.id.text_input);
		// Before Honeycomb the input gets a transparent background instead of its default one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			inputText.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		sendButton = (ImageView) findViewById(R.id.button_send);
		listView = (ListView) findViewById(R.id.list_view);
		listViewEmptyView = (TextView) findViewById(R.id.list_view_empty_view);
		
		sAdapter = new Adapter(this, dataSource);
		listView.setAdapter(sAdapter);

		// Can be null, so the keyboard is hidden only when the service is available.
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message = inputText.getText().toString();
				// Whitespace-only input is ignored, but a message with text is sent untrimmed.
				if (!"".equals(message.trim())) {
					sendMessage(JSONCreator.TYPE_MESSAGE, message);
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
					}
				}
			}
		});
		
		// Every edit to the input, typed or inserted by code, passes through this filter.
		InputFilter[] smileyFilters = new InputFilter[]{new SmileyHelper.SmileyInputFilter(this)};
		inputText.setFilters(smileyFilters);
		
		inputText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// when a single char is removed at the end of a smiley span, remove the rest of that smiley
				if (before == 1) {
					Editable editable = inputText.getText();
					// Deleting one character at the end of a smiley span leaves that span ending
					// exactly at start. The rest of the smiley is removed with it. Example: span
					// 4..7 becomes 4..6 after a backspace, start is 6, and chars 4..6 are deleted.
					ImageSpan spans[] = editable.getSpans(0, start, ImageSpan.class);
					for (ImageSpan span : spans) {
						if (editable.getSpanEnd(span) == start) {
							editable.delete(editable.getSpanStart(span), editable.getSpanEnd(span));
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// A successful connection makes the bind receiver unnecessary, so it is unregistered here
		// if turnWiFiOn registered it.
		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast assumes the service returns its own WiFiveBinder, that is, it runs in
				// this process.
				service = ((WiFiveService.WiFiveBinder)binder).getService();
				if (isBindServiceReceiverRegistered) {
					unregisterReceiver(receiverBindService);
					isBindServiceReceiverRegistered = false;
				}
			}
		};

		handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MES_UPDATE_ADAPTER:
					updateAdapter();
					break;
				case MES_UPDATE_DRAWER_ADAPTER:
					sDrawerAdapter.notifyDataSetChanged();
					break;
				default:
					// Any other message code falls back to the default Handler behaviour.
					super.handleMessage(msg);
				}
			}
		};

		messenger = new Messenger(handler);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// The toggle drives the home icon and keeps isDrawerOpen and the action bar title in step
		// with the drawer.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.users, R.string.app_name) {
			
			@Override
			public void onDrawerClosed(View drawerView) {
				isDrawerOpen = false;
				getSupportActionBar().setTitle(R.string.app_name);
			};
			
			@Override
			public void onDrawerOpened(View drawerView) {
				isDrawerOpen = true;
				getSupportActionBar().setTitle(R.string.connected_users);
			};
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		sDrawerAdapter = new DrawerAdapter();
		
		mDrawerListView = (ListView) findViewById(R.id.drawer_list_view);
		mDrawerListView.setEmptyView(findViewById(R.id.drawer_list_view_empty_view));
		// Tapping a peer puts its name prefix at the start of the input and closes the drawer.
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ActivePeer peer = sDrawerAdapter.getItem(position);
				if (peer != null) {
					addNameToInputText(peer.getName());
				}
			}
		});
		mDrawerListView.setAdapter(sDrawerAdapter);

		smileysLayout = (HorizontalScrollView) findViewById(R.id.horizontal_smileys);
		final ImageView showSmileys = (ImageView) findViewById(R.id.show_smileys);
		showSmileys.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleSmileys();
			}
		});
		
		initSmileys();
		
		ViewTreeObserver observer = smileysLayout.getViewTreeObserver(); 
		// Runs once: it records the smiley row height while the row is still laid out, removes
		// itself, then hides the row so the height is known before the first animation.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				smileysLayoutHeight = smileysLayout.getHeight();
				
				// removeOnGlobalLayoutListener exists only from API 16; older platforms throw
				// NoSuchMethodError and use the older removeGlobalOnLayoutListener instead.
				try {
					smileysLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} catch (NoSuchMethodError e) {
					smileysLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				smileysLayout.setVisibility(View.GONE);
			}
		});
		
		// Lets a vertical fling on the input open or close the smiley row.
		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this,
				gestureListener);
		inputText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a fling is consumed; other touches return false so the EditText still
				// handles taps and scrolling.
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		showOverflow();
		// Started rather than only bound, so the service can keep running after the activity
		// unbinds.
		if (!WiFiveService.isRunning) startService(new Intent(this, WiFiveService.class));
		
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			// A shared plain-text intent pre-fills the input.
			if (action != null && Intent.ACTION_SEND.equals(action)) {

				final String mimeType = intent.getType();
				final Bundle extras = intent.getExtras();

				if (mimeType != null && "text/plain".equals(mimeType)
						&& extras != null) {

					// Deferred with post until the view's message queue runs, after onCreate has
					// returned.
					inputText.post(new Runnable() {
						
						@Override
						public void run() {
							inputText.setText(extras.getString(Intent.EXTRA_TEXT, ""));
						}
					});

				}
			}
		}
	}

	/**
	 * Inits smileys to the corresponding ImageViews
	 */
	private void initSmileys() {
		
		// Views are paired with list items by position; there is no smiley_20, so smiley_21 takes
		// index 19 and the list must hold at least 23 items.
		List<Smiley> smileys = SmileyHelper.getSmileys();
		
		final ImageView img01 = (ImageView) findViewById(R.id.smiley_01);
		
		final ImageView img02 = (ImageView) findViewById(R.id.smiley_02);

		final ImageView img03 = (ImageView) findViewById(R.id.smiley_03);
		
		final ImageView img04 = (ImageView) findViewById(R.id.smiley_04);
		
		final ImageView img05 = (ImageView) findViewById(R.id.smiley_05);
		
		final ImageView img06 = (ImageView) findViewById(R.id.smiley_06);
		
		final ImageView img07 = (ImageView) findViewById(R.id.smiley_07);
		
		final ImageView img08 = (ImageView) findViewById(R.id.smiley_08);
		
		final ImageView img09 = (ImageView) findViewById(R.id.smiley_09);
		
		final ImageView img10 = (ImageView) findViewById(R.id.smiley_10);
		
		final ImageView img11 = (ImageView) findViewById(R.id.smiley_11);
		
		final ImageView img12 = (ImageView) findViewById(R.id.smiley_12);
		
		final ImageView img13 = (ImageView) findViewById(R.id.smiley_13);
		
		final ImageView img14 = (ImageView) findViewById(R.id.smiley_14);
		
		final ImageView img15 = (ImageView) findViewById(R.id.smiley_15);
		
		final ImageView img16 = (ImageView) findViewById(R.id.smiley_16);
		
		final ImageView img17 = (ImageView) findViewById(R.id.smiley_17);
		
		final ImageView img18 = (ImageView) findViewById(R.id.smiley_18);
		
		final ImageView img19 = (ImageView) findViewById(R.id.smiley_19);
		
		final ImageView img21 = (ImageView) findViewById(R.id.smiley_21);
		
		final ImageView img22 = (ImageView) findViewById(R.id.smiley_22);
		
		final ImageView img23 = (ImageView) findViewById(R.id.smiley_23);
		
		final ImageView img24 = (ImageView) findViewById(R.id.smiley_24);

		img01.setOnClickListener(getSmileyOnClickListener(smileys.get(0)));

		img02.setOnClickListener(getSmileyOnClickListener(smileys.get(1)));

		img03.setOnClickListener(getSmileyOnClickListener(smileys.get(2)));

		img04.setOnClickListener(getSmileyOnClickListener(smileys.get(3)));

		img05.setOnClickListener(getSmileyOnClickListener(smileys.get(4)));

		img06.setOnClickListener(getSmileyOnClickListener(smileys.get(5)));

		img07.setOnClickListener(getSmileyOnClickListener(smileys.get(6)));

		img08.setOnClickListener(getSmileyOnClickListener(smileys.get(7)));

		img09.setOnClickListener(getSmileyOnClickListener(smileys.get(8)));

		img10.setOnClickListener(getSmileyOnClickListener(smileys.get(9)));

		img11.setOnClickListener(getSmileyOnClickListener(smileys.get(10)));

		img12.setOnClickListener(getSmileyOnClickListener(smileys.get(11)));

		img13.setOnClickListener(getSmileyOnClickListener(smileys.get(12)));

		img14.setOnClickListener(getSmileyOnClickListener(smileys.get(13)));

		img15.setOnClickListener(getSmileyOnClickListener(smileys.get(14)));

		img16.setOnClickListener(getSmileyOnClickListener(smileys.get(15)));

		img17.setOnClickListener(getSmileyOnClickListener(smileys.get(16)));

		img18.setOnClickListener(getSmileyOnClickListener(smileys.get(17)));

		img19.setOnClickListener(getSmileyOnClickListener(smileys.get(18)));

		img21.setOnClickListener(getSmileyOnClickListener(smileys.get(19)));

		img22.setOnClickListener(getSmileyOnClickListener(smileys.get(20)));

		img23.setOnClickListener(getSmileyOnClickListener(smileys.get(21)));

		img24.setOnClickListener(getSmileyOnClickListener(smileys.get(22)));
	}
	
	/**
	 * Returns pre-configured OnClickListener for Smiley
	 * @param smiley
	 * @return
	 */
	private View.OnClickListener getSmileyOnClickListener(final Smiley smiley) {
		// Inserts the smiley's name text at the cursor; the insert passes through the input
		// filters set in onCreate.
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int where = inputText.getSelectionStart();
				String message = smiley.getName();
				Editable editable = inputText.getText();
				editable.insert(where, message);
			}
		};
	}

	/**
	 * Catching Drawer or Smileys is open
	 */
	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then the smiley row, and only then leaves the screen.
		if (isDrawerOpen) {
			mDrawerLayout.closeDrawers();
		} else if (smileysOpen) {
			hideSmileys();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance, so the home icon opens and closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		
		case R.id.menu_clear_chat:
			showClearDialog();
			break;
		case R.id.menu_preferences:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.menu_exit:
			showExitAlertDialog();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer state restored after onCreate.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bound on every start and unbound on every stop, so the activity holds the service only
		// while visible.
		doBindService();
		// Refreshed on each start so a name changed in preferences shows in the drawer header.
		mDrawerTextView.setText(preferencesManager.getName());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("METAG", "Error in " + this + ", error: " + e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The bind receiver that turnWiFiOn registered goes with the activity if no bind came.
		if (isBindServiceReceiverRegistered) {
			unregisterReceiver(receiverBindService);
			isBindServiceReceiverRegistered = false;
		}
		
		((Adapter) listView.getAdapter()).closeCursor();
		dataSource.closeDataBaseConnection();
		
		sAdapter = null;
		sDrawerAdapter = null;
		
		// The service is stopped only when it is bound and the user has not chosen to run in the
		// background.
		if (service != null && !preferencesManager.getRunInBackground()) {
			service.stopSelf();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Static flag set on resume and cleared on pause, so other code can tell whether the
		// screen is in front.
		isActivityShowing = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isActivityShowing = false;
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// A new intent to the running activity requeries the chat list.
		updateAdapter();
	}

	private void doBindService() {
		Intent intent = new Intent(this, WiFiveService.class);
		intent.putExtra(MESSENGER, messenger);
		// With flags 0 the system does not create the service for this binding; onServiceConnected
		// arrives only once the service is running.
		bindService(intent, serviceConnection, 0);
	}

	private void showExitAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.dialog_exit_message);
		builder.setPositiveButton(R.string.answer_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitApp();
					}
				});
		// A null listener makes the negative button just dismiss the dialog.
		builder.setNegativeButton(R.string.answer_not_now, null);
		builder.show();
	}
	
	private void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(R.string.dialog_clear_message);
		builder.setPositiveButton(R.string.answer_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearChatLog();
					}
				});
		builder.setNegativeButton(R.string.answer_not_now, null);
		builder.show();
	}
	
	private void exitApp() {
		// The service is stopped, and the table cleared when clear-on-exit is set, only while
		// bound; finish then runs onDestroy.
		if (service != null) {
			service.stopSelf();
			if (preferencesManager.getClearOnExit()) {
				dataSource.clearMainTable();
			}
		}
		finish();
	}
	
	private void clearChatLog() {
		// Empties the list at once, before the database delete finishes.
		sAdapter.setSize(0);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// The delete runs on a background thread; the notify is posted back through the
				// handler because adapter changes must happen on the UI thread.
				dataSource.clearMainTable();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						sAdapter.notifyDataSetChanged();						
					}
				});
			}
		};
		
		(new Thread(runnable)).start();
	}

	private void updateAdapter() {
		sAdapter.doQuery();
	}

	private void sendMessage(int what, String message) {
		if (service != null) {
			service.sendMessage(what, preferencesManager.getName(), message);
			// The input is cleared only when the message went to the service; on failure the text
			// stays for a retry.
			inputText.setText("");
		}
		else {
			showAlert();
		}
	}
	
	private void showToast(int resId) {
		Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
		// Long toast centred vertically on the screen.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	private void showAlert() {
		if (!isAlertWiFiShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(R.string.wifi_not_active_turn_on);
			builder.setNegativeButton(R.string.answer_not_now, null);
			builder.setPositiveButton(R.string.answer_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					turnWiFiOn();
				}
			});
			builder.show();
			isAlertWiFiShown = true;
		} else {
			Toast toast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}
	
	private void turnWiFiOn() {
		// Registered before Wi-Fi is enabled so a DO_BIND broadcast sent soon after is not missed;
		// setWifiEnabled needs the CHANGE_WIFI_STATE permission.
		registerReceiver(receiverBindService, new IntentFilter(DO_BIND));
		isBindServiceReceiverRegistered = true;
		WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		manager.setWifiEnabled(true);
	}

	@Override
	public void isAdapterEmpty(boolean b) {
		if (b) {
			listView.setVisibility(View.GONE);
			listViewEmptyView.setVisibility(View.VISIBLE);
		} else {
			listViewEmptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void addToInputText(String name) {
		// Tapping your own name does nothing; any other name is added as a prefix.
		if (!preferencesManager.getName().equals(name)) {
			addNameToInputText(name);
		}
	}
	
	private void toggleSmileys() {
		if (smileysOpen) {
			hideSmileys();
		}
		else {
			showSmileys();
		}
	}
	
	private void showSmileys() {
		if (!smileysOpen) {
			if (animationShowSmileys == null) {
				// Making the row visible shifts the content by the row height; starting
				// translationY at that height and animating to 0 makes the content slide over 100
				// ms instead of jumping. With a 120 px row it moves from 120 to 0.
				animationShowSmileys = ObjectAnimator
					.ofFloat(contentLayout, "translationY", smileysLayoutHeight, 0)
					.setDuration(ANIMATION_DURATION);
				animationShowSmileys.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						changeContentLayerTypeToHardware(false);						
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			}
			// A hardware layer is used only while the animation runs and is dropped in
			// onAnimationEnd.
			changeContentLayerTypeToHardware(true);
			smileysLayout.setVisibility(View.VISIBLE);
			animationShowSmileys.start();
			smileysOpen = true;
		}
	}
	
	private void hideSmileys() {
		if (smileysOpen) {
			if (animationHideSmileys == null) {
				// Mirror of the show animation: the content starts at minus the row height, for
				// example -120 px, and slides back to 0 as the row disappears.
				animationHideSmileys = ObjectAnimator.ofFloat(
					contentLayout, "translationY", -smileysLayoutHeight, 0)
						.setDuration(ANIMATION_DURATION);
				animationHideSmileys.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						changeContentLayerTypeToHardware(false);						
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			}
			changeContentLayerTypeToHardware(true);
			smileysLayout.setVisibility(View.GONE);
			animationHideSmileys.start();
			smileysOpen = false;
		}
	}
	
	private void changeContentLayerTypeToHardware(boolean enableHardware) {
		// setLayerType exists only from Honeycomb on; older devices animate without layer changes.
		if (isHoneycomb) {
    		if (!enableHardware) {
    			contentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
    		}
    		else {
    			contentLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    		}
    	}
	}
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public void onShowPress(MotionEvent e) {}
		
		@Override
		public void onLongPress(MotionEvent e) {}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			boolean consumed = false;
			
			// The threshold is 100 pixels of vertical travel. A fling from y 300 to 450 (+150)
			// hides the smileys, from 450 to 300 (-150) shows them, and anything within 100 is not
			// consumed.
			if (e2.getY() - e1.getY() > 100) {
				hideSmileys();
				consumed = true;
			}
			else if (e2.getY() - e1.getY() < -100) {
				showSmileys();
				consumed = true;
			}
			
			return consumed;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	private void addNameToInputText(String name) {
		Editable editable = inputText.getText();
		if (editable != null) {
			// The prefix goes at position 0, ahead of anything already typed.
			editable.insert(0, String.format(NAME_TO_INPUT_TEXT, name));
			mDrawerLayout.closeDrawers();
		}
	}

	private void showOverflow() {
		// this shows OverflowButton in the menu for devices with MenuButton
		try {
			// Reflection sets the sHasPermanentMenuKey field of ViewConfiguration to false, so the
			// action bar shows an overflow button even on devices with a hardware menu key.
			ViewConfiguration config = ViewConfiguration.get(this);
			// getDeclaredField throws NoSuchFieldException when the field is absent; both
			// reflection failures are printed and the menu keeps its default behaviour.
			Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKey != null) {
				menuKey.setAccessible(true);
				menuKey.setBoolean(config, false);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		};
	}
	
	/**
	 * Reads the peer list from the service on every call instead of copying it, so a
	 * notifyDataSetChanged shows the service's current list; without a service it is empty.
	 */
	private class DrawerAdapter extends BaseAdapter {

		public DrawerAdapter() {}

		@Override
		public int getCount() {
			return service != null ? service.getActivePeers().size() : 0;
		}

		@Override
		public ActivePeer getItem(int position) {
			return service != null ? service.getActivePeers().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ActivePeer peer = getItem(position);
			
			if (convertView == null) {
				convertView = newView(parent);
			}
			
			bindView(convertView, peer);
			
			return convertView;
		}
		
		private View newView(ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			
			View view = getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
			holder.imageView = (ImageView) view.findViewById(R.id.drawer_item_image_view);
			holder.textView = (TextView) view.findViewById(R.id.drawer_item_text_view);
			
			view.setTag(holder);
			
			return view;
		}
		
		private void bindView(View view, ActivePeer peer) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// The status icon comes from the service for the peer's IP address.
			holder.imageView.setImageResource(service
					.getConnectionStatus(peer.getIp()));
			
			holder.textView.setText(peer.getName());
		}
	}
	
	/**
	 * Caches the row's two views in the view tag so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}
}
