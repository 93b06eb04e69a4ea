/*
 * Shows the basic settings page and runs its record-clearing flow. onCreateView inflates the
 * layout; setContaierVisibility then chooses between a two-switch and a single-switch layout from
 * AppConfig flags and wires the switches, which broadcast their new state. Clearing play or search
 * records is done in two steps: a tap starts DataProviderService with a query action, and a "num"
 * local broadcast, caught by QueryRecordSizeReceiver between onResume and onStop, either opens a
 * confirmation dialog or shows a "no record" toast. Clearing local search history skips the query
 * and opens the dialog at once, which broadcasts on confirm. The dialog field tracks the open
 * confirmation dialog.
 */
package com.meltelin.fireplayer.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;

public class BasicSettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    private CheckedTextView bottom_swicthbutton;
    private CheckedTextView top_swicthbutton;
    private TextView function_setting_single_item_text;
    private CheckedTextView function_setting_single_item_swicthbutton;
    private LinearLayout function_setting_two_item_container;
    private RelativeLayout funntion_setting_single_item_container;
    private CheckedTextView mDecodeSelect;
    private CheckedTextView allow_play;
    private ImageView clear_playrecord_imageview, clear_searchrecord_imageview,
            clear_cache_searchrecord_imageview;
    private LinearLayout mNetworkPlaySettingContainer, mClearPlayRecordContainer,
            mClearSearchRecordContainer, mClearLocalSearchContainer;
    /**
     * The confirmation dialog currently shown; both dialog buttons act only while it is non-null
     * and reset it to null, so a second tap after dismissal does nothing.
     */
    private AlertDialog dialog = null;
    /**
     * Non-null exactly while a receiver is registered with LocalBroadcastManager.
     */
    private QueryRecordSizeReceiver queryRecordSizeReceiver;
    private TextView network_video_setting_text;
    
    private static String TAG = "BasicSettingFragment";

    /**
     * Used both as the broadcast action and as the key of its boolean extra, which carries the new
     * checked state; CHANGE_VIDEO_HDMI_ACTION follows the same pattern.
     */
    public final static String CHANGE_VIDEO_PREVIEW_ACTION = "change_preview_action";

    public final static String CHANGE_VIDEO_HDMI_ACTION = "change_hdmi_action";

    public final static String CLEAR_PLAY_RECORD = "clear_play_record";

    /**
     * Set as the broadcast action when local search history is cleared from the dialog.
     */
    public final static String CLEAR_SEARCH_RECORD = "clear_search_record";
    
    /**
     * True when FourKApplication reports application mode 0; it controls whether the network
     * playback settings are shown.
     */
    private boolean mIsLocalVideoVersion = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.basic_setting_fragment, container, false);
        // Must run before the listeners below, since it also finds and wires the decoder,
        // allow-play and clear-record image views.
        setContaierVisibility(v);
        
        mClearLocalSearchContainer = (LinearLayout)v.findViewById(R.id.clear_searchrecord_linearlayout);
        mClearLocalSearchContainer.setOnClickListener(this);
        
        mClearPlayRecordContainer = (LinearLayout) v.findViewById(R.id.clear_playrecord_container);
        mClearPlayRecordContainer.setOnClickListener(this);
        
        mClearSearchRecordContainer = (LinearLayout) v.findViewById(R.id.clear_searchrecord_container);
        mClearSearchRecordContainer.setOnClickListener(this);
        
        clear_cache_searchrecord_imageview = (ImageView) v.findViewById(R.id.clear_cache_searchrecord_imageview);
        // This image view and the linear layout above both lead to the same local-search dialog
        // through the fall-through in onClick.
        clear_cache_searchrecord_imageview.setOnClickListener(this);
        
        network_video_setting_text = (TextView)v.findViewById(R.id.network_play_setting_textview);
        mNetworkPlaySettingContainer = (LinearLayout)v.findViewById(R.id.network_play_setting_layout);
        
        //set mNetworkPlaySettingContainer visibility according to local/remote mode
        mIsLocalVideoVersion = FourKApplication.getApplicationMode() == 0;
        // In mode 0 both the network playback heading and its container are hidden; in any other
        // mode they keep their layout visibility.
        if(mIsLocalVideoVersion){
        	network_video_setting_text.setVisibility(View.GONE);
        	mNetworkPlaySettingContainer.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only logs; no view in this class is registered with this listener.
        Log.d(TAG, buttonView.toString() + " /  isChecked :" + isChecked);

    }

    @Override
    public void onClick(View v) {

        // Each image-view case has an empty block and no break, so it falls through to the
        // container case below it; the icon and its row start the same action.
        switch (v.getId()) {
            case R.id.clear_cache_playrecord_imageview: {
            }
            case R.id.clear_playrecord_container: {

                // Starts a query, not a delete: the service is sent "playnum", and the actual
                // delete happens only after a "num" broadcast with a positive count and a
                // confirmed dialog. Example: a count of 5 opens the menu_clearplayedlist dialog,
                // and confirming starts the service again with "deleteplayinfo".
                Intent intent = new Intent(getActivity(), DataProviderService.class);
                intent.setAction("playnum");
                getActivity().startService(intent);
                break;
            }
            case R.id.clear_searchrecord_imageview: {
            }
            case R.id.clear_searchrecord_container: {
                // Same two-step flow as the play records, with "searchnum" leading to
                // "deletesearchinfo".
                Intent intent = new Intent(getActivity(), DataProviderService.class);
                intent.setAction("searchnum");
                getActivity().startService(intent);
                break;
            }
            case R.id.clear_cache_searchrecord_imageview: {
            }
            case R.id.clear_searchrecord_linearlayout: {
            	// Local search history is cleared through the CLEAR_SEARCH_RECORD broadcast. With
            	// isStart false, confirming the dialog starts no service; it sends that broadcast,
            	// dismisses the dialog and shows the toast.
            	Intent deleteintent = new Intent();
            	deleteintent.setAction(CLEAR_SEARCH_RECORD);
            	showDialog(R.string.menu_clear_search_history_local, deleteintent, CLEAR_SEARCH_RECORD,false);
            	
            	break;
            }
            default:
                break;
        }
    }
    
    private void setContaierVisibility(View view){
    	// hide_menu_* default to false and *_enable default to true, so with an empty config both
    	// switches are shown and both are on.
    	boolean isHiddenAthumb = AppConfig.getInstance(getActivity().getApplicationContext()).getBoolean("hide_menu_athumb",false);
    	boolean isAthumbSupport = !isHiddenAthumb;
        
    	boolean isHiddenPresentation = AppConfig.getInstance(getActivity().getApplicationContext()).getBoolean("hide_menu_presentation",false);
    	boolean isPresentationSupport = !isHiddenPresentation;
    	
        boolean isAthumbOpen = AppConfig.getInstance(getActivity().getApplicationContext()).getBoolean("athumb_enable",true);
        boolean isPresentationOpen = AppConfig.getInstance(getActivity().getApplicationContext()).getBoolean("presentation_enable",true);
        boolean isUseSoftwareDecoder = AppConfig.getInstance(getActivity().getApplicationContext()).useSoftwareDecoder();
        
        /*
         * choose which Container to display
         */
        //both athumb and presentation are enabled, use two buttons
        if (isAthumbSupport) {
            // Both features are shown: each switch sits in the two-item container, which stays as
            // laid out, and sends its own fixed action.
            if (isPresentationSupport) {
                top_swicthbutton = (CheckedTextView) view.findViewById(R.id.top_swicthbutton);
                bottom_swicthbutton = (CheckedTextView) view.findViewById(R.id.bottom_swicthbutton);
                top_swicthbutton.setChecked(isAthumbOpen);
                bottom_swicthbutton.setChecked(isPresentationOpen);
                top_swicthbutton.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        CheckedTextView checkV = (CheckedTextView) v;
                        // The view is toggled by hand and its new state is read back, so the
                        // broadcast always carries the state after the tap.
                        checkV.toggle();
                        boolean isChecked = checkV.isChecked();
                        Intent intent = new Intent();
                        intent.setAction(CHANGE_VIDEO_PREVIEW_ACTION);
                        intent.putExtra(CHANGE_VIDEO_PREVIEW_ACTION, isChecked);
                        // The new state is only broadcast here; this listener writes nothing to
                        // AppConfig, so the initial state on the next creation comes from whatever
                        // stored athumb_enable.
                        getActivity().sendBroadcast(intent);
                    }
                });

                bottom_swicthbutton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        CheckedTextView checkV = (CheckedTextView) v;
                        checkV.toggle();
                        boolean isChecked = checkV.isChecked();
                        Intent intent = new Intent();
                        intent.setAction(CHANGE_VIDEO_HDMI_ACTION);
                        intent.putExtra(CHANGE_VIDEO_HDMI_ACTION, isChecked);
                        getActivity().sendBroadcast(intent);
                    }
                });
            } else {
                /*
                 * only athumb is enabled
                 */
                function_setting_two_item_container = (LinearLayout) view
                        .findViewById(R.id.function_setting_two_item_container);
                funntion_setting_single_item_container = (RelativeLayout) view
                        .findViewById(R.id.funntion_setting_single_item_container);
                function_setting_single_item_text = (TextView) view
                        .findViewById(R.id.function_setting_single_item_text);
                function_setting_single_item_swicthbutton = (CheckedTextView) view
                        .findViewById(R.id.function_setting_single_item_swicthbutton);
                //first setting_container is hidden
                function_setting_two_item_container.setVisibility(View.GONE);
                //second setting_container is displayed
                funntion_setting_single_item_container.setVisibility(View.VISIBLE);
                // The label is set to function_setting_one, which the single-switch listener
                // compares against to choose its action.
                function_setting_single_item_text.setText(R.string.function_setting_one);
                function_setting_single_item_swicthbutton.setChecked(isAthumbOpen);
                function_setting_single_item_swicthbutton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        CheckedTextView checkV = (CheckedTextView) v;
                        checkV.toggle();
                        boolean isChecked = checkV.isChecked();
                        Intent intent = new Intent();
                        // The broadcast action is chosen from the current label text. Here the
                        // label is function_setting_one, so the comparison is true and
                        // CHANGE_VIDEO_PREVIEW_ACTION is sent.
                        String action = getActivity().getResources()
                                .getString(R.string.function_setting_one)
                                .equals(function_setting_single_item_text.getText()) ? CHANGE_VIDEO_PREVIEW_ACTION
                                : CHANGE_VIDEO_HDMI_ACTION;

                        intent.setAction(action);
                        intent.putExtra(action, isChecked);
                        getActivity().sendBroadcast(intent);
                    }
                });
            }
        } else {
            if (isPresentationSupport) {
                /*
                 * only presentation is enabled, show it in the single item container
                 */
                function_setting_two_item_container = (LinearLayout) view
                        .findViewById(R.id.function_setting_two_item_container);
                funntion_setting_single_item_container = (RelativeLayout) view
                        .findViewById(R.id.funntion_setting_single_item_container);
                function_setting_single_item_text = (TextView) view
                        .findViewById(R.id.function_setting_single_item_text);
                function_setting_single_item_swicthbutton = (CheckedTextView) view
                        .findViewById(R.id.function_setting_single_item_swicthbutton);

                function_setting_two_item_container.setVisibility(View.GONE);
                funntion_setting_single_item_container.setVisibility(View.VISIBLE);
                // The label is function_setting_two, so in the listener below the comparison with
                // function_setting_one fails and the switch sends CHANGE_VIDEO_HDMI_ACTION with
                // the presentation state.
                function_setting_single_item_text.setText(R.string.function_setting_two);
                function_setting_single_item_swicthbutton.setChecked(isPresentationOpen);
                function_setting_single_item_swicthbutton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckedTextView checkV = (CheckedTextView) v;
                        checkV.toggle();
                        boolean isChecked = checkV.isChecked();
                        Intent intent = new Intent();
                        String action = getActivity().getResources()
                                .getString(R.string.function_setting_one)
                                .equals(function_setting_single_item_text.getText()) ? CHANGE_VIDEO_PREVIEW_ACTION
                                : CHANGE_VIDEO_HDMI_ACTION;

                        intent.setAction(action);
                        intent.putExtra(action, isChecked);
                        getActivity().sendBroadcast(intent);
                    }
                });
            } else {
            	/*
            	 * when both athumb and presentation are disabled
            	 */
                function_setting_two_item_container = (LinearLayout) view
                        .findViewById(R.id.function_setting_two_item_container);
                // Only the two-item container is hidden here; the single-item container keeps the
                // visibility given by the layout.
                function_setting_two_item_container.setVisibility(View.GONE);
            }
        }
        
        allow_play = (CheckedTextView)view.findViewById(R.id.allow_play_switcbtn);
        mDecodeSelect = (CheckedTextView)view.findViewById(R.id.decoder_change);
        clear_playrecord_imageview = (ImageView) view.findViewById(R.id.clear_cache_playrecord_imageview);
        clear_searchrecord_imageview = (ImageView) view.findViewById(R.id.clear_searchrecord_imageview);
        
        allow_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips only the switch's checked state; nothing is stored or broadcast.
				CheckedTextView checkV = (CheckedTextView) v;
                checkV.toggle();
				
			}
		});
        
        mDecodeSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckedTextView checkV = (CheckedTextView) v;
				checkV.toggle();
				// The decoder choice is saved to AppConfig as soon as the switch changes, under
				// the key "use_software_decoder".
				AppConfig.getInstance(getActivity().getApplicationContext()).setBoolean("use_software_decoder",checkV.isChecked());
			}
		});
        
        // Runs after the click listener is attached; setChecked does not fire click listeners, so
        // restoring the saved state does not write it back.
        mDecodeSelect.setChecked(isUseSoftwareDecoder);
        // These two image views fall through to the play and search record cases in onClick.
        clear_playrecord_imageview.setOnClickListener(this);
        clear_searchrecord_imageview.setOnClickListener(this);
    }

    /**
     * 删除确认弹窗dialog
     */
    public void showDialog(int titleId, final Intent deleteintent, final String action,
            final boolean isStart) {

        // titleId names what is being deleted and is inserted into setting_sure_delete. On
        // confirm, the intent's action is set to action; with isStart the intent starts a service,
        // otherwise it is sent as a broadcast. Cancel just dismisses.
        String title = getActivity().getResources().getString(R.string.dialog_notice);
        // The looked-up string is inserted into the setting_sure_delete format, so that format
        // must take one string argument.
        String mes = getActivity().getResources().getString(titleId);
        String finaltitle = String.format(
                getActivity().getResources().getString(R.string.setting_sure_delete), mes);

        CustomDialogBuilder qustomDialogBuilder = new CustomDialogBuilder(getActivity())
                .setTitle(title).setMessage(finaltitle)
                .setCustomView(R.layout.custom_dialog_footer, getActivity());

        qustomDialogBuilder.setPositiveOnClickListener(null, new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    // The action is set only on confirm, so the same intent object can be handed
                    // in without an action, as the receiver below does.
                    deleteintent.setAction(action);
                    if (isStart) {
                        getActivity().startService(deleteintent);
                    } else {
                        getActivity().sendBroadcast(deleteintent);
                    }
                    String message = v.getContext().getResources().getString(R.string.delete_sucess);
                    if (message != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    dialog = null;
                }
            }
        });

        qustomDialogBuilder.setNegativeOnClickListener(null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        // create() must come before the window attributes are read, since getWindow is taken from
        // the built dialog.
        dialog = qustomDialogBuilder.create();
        dialog.show();
        WindowManager m = getActivity().getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // The dialog width is set to half the screen width, truncated to an int. Example: a
        // 1920-pixel-wide display gives a 960-pixel dialog.
        lp.width = (int) (d.getWidth() * 0.5); // 宽度为屏幕的一半
        dialog.getWindow().setAttributes(lp);

    }


    @Override
    public void onResume() {
        // A receiver is registered on a resume unless one still is (a pause without a stop), and
        // released in onStop. The field is cleared there so the same receiver is never
        // unregistered twice.
        if (queryRecordSizeReceiver == null) {
            queryRecordSizeReceiver = new QueryRecordSizeReceiver();
            IntentFilter statusIntentFilter = new IntentFilter("num");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(queryRecordSizeReceiver,
                    statusIntentFilter);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (queryRecordSizeReceiver != null) {
            // Uses the same LocalBroadcastManager instance as onResume, so the receiver registered
            // there is the one removed.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    queryRecordSizeReceiver);
            queryRecordSizeReceiver = null;
        }
        super.onStop();
    }

    /**
     * Handles the reply to a record-count query: the count is read from the int extra keyed by the
     * action name, and the "type" extra selects which delete the dialog will offer.
     */
    private class QueryRecordSizeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra is keyed by the action itself, "num" under the registered filter. A
            // missing extra gives -1, which is treated the same as 0.
            int size = intent.getIntExtra(action, -1);
            Log.d(TAG, " QueryRecordSizeReceiver @@@@@@ action : " + action + " size : " + size);
            if (size > 0) {

                String type = intent.getStringExtra("type");
                // The delete intent targets DataProviderService, and isStart is true, so on
                // confirm the service is started with the delete action rather than sent as a
                // broadcast.
                if (getActivity() != null && DataProviderService.class != null) {
                    Intent deleteintent = new Intent(getActivity(), DataProviderService.class);
                    // A positive count with any other type, or with no type, shows nothing.
                    if ("searchnum".equals(type)) {
                        showDialog(R.string.menu_clear_search_history, deleteintent,
                                "deletesearchinfo", true);
                    } else if ("playnum".equals(type)) {
                        showDialog(R.string.menu_clearplayedlist, deleteintent,
                                "deleteplayinfo", true);
                    }
                }
            } else {
                // Reached when the count is 0, negative or absent; the user gets the no_record
                // toast instead of a dialog.
                String message = getActivity().getResources().getString(R.string.no_record);
                if (message != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

}
