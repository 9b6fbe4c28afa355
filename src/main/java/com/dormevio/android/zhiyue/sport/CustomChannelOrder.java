/*
 * Lets the user reorder the channels passed in as a SerializableChannels extra, through a
 * drag-and-drop list whose adapter is built over adapterChannels. The all-channels button fetches
 * the full channel list on a background thread. The handler then appends, on the main thread, each
 * fetched channel that contains() does not find, and refreshes the list. Leaving through the back
 * button copies the adapter's ordered channels into Main.channels and returns RESULT_OK.
 * VoSerializableChannel is the serializable copy of VoChannel used to carry channels in the
 * intent.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.dormevio.android.util.DragListener;
import com.dormevio.android.util.DragNDropAdapter;
import com.dormevio.android.util.DragNDropListView;
import com.dormevio.android.util.DropListener;
import com.dormevio.android.util.RemoveListener;
import com.dormevio.android.zhiyue.sport.data.VoChannel;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomChannelOrder extends Activity {

	private ZhiYueAPI api;

	ArrayList<VoChannel> customChannels;

	private ListView channelList;

	// 将已选频道和全部频道二者合并，都显示在频道设置列表中
	ArrayList<VoChannel> adapterChannels;

	private Button backButton;

	private Button allChannelsButton;

	private DragNDropAdapter dragAdapter;

	/**
	 * Written by the background fetch thread and read by the handler after that thread sends its
	 * message.
	 */
	ArrayList<VoChannel> customallChannels;

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and can touch
	 * the adapter and dialogs.
	 */
	private Handler customChannelHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Swallows the exception dismissDialog throws when the loading dialog was never
				// shown.
				CustomChannelOrder.this.dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {

			}
			if (customallChannels != null && customallChannels.size() > 0) {

				for (VoChannel tempChannel : customallChannels) {
					// contains() relies on VoChannel equality to skip duplicates; a null or empty
					// fetch leaves the list as is but still refreshes it.
					if (!adapterChannels.contains(tempChannel)) {
						adapterChannels.add(tempChannel);
					}
				}
			}
			dragAdapter.notifyDataSetChanged();
		}
	};

	private final int LOADING_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_channel_order);
		api = new ZhiYueAPI(this);
		// 初始化TopMenu
		this.backButton = (Button) this.findViewById(R.id.back_button);
		this.allChannelsButton = (Button) this.findViewById(R.id.custom_all_channels);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Publishes the current drag order to Main.channels before returning RESULT_OK to
				// the caller.
				Main.channels = dragAdapter.getOrderedChannels();
				setResult(RESULT_OK);
				CustomChannelOrder.this.finish();
			}
		});

		allChannelsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fetch runs off the main thread; the loading dialog shown right after is
				// dismissed by the handler once the result is stored.
				new Thread(new Runnable() {
					public void run() {
						customallChannels = api.getAllChannels();
						customChannelHandler.sendEmptyMessage(0);
					}
				}).start();
				showDialog(LOADING_DIALOG);
			}

		});

		channelList = (ListView) this.findViewById(R.id.channelList);
		customChannels = new ArrayList<VoChannel>();
		adapterChannels = new ArrayList<VoChannel>();

		Bundle bundle = getIntent().getExtras();

		// Expects the launching intent to carry a SerializableChannels under "channels"; each
		// entry is added to both lists in the same order.
		SerializableChannels serializableChannels = (SerializableChannels) bundle.getSerializable("channels");

		ArrayList<VoSerializableChannel> sChannels = serializableChannels.getChannels();

		for (VoSerializableChannel sChannel : sChannels) {
			customChannels.add((VoChannel) sChannel);
			adapterChannels.add((VoChannel) sChannel);
		}

		// One item layout with two bound views, the name text and the visibility check, over
		// adapterChannels, which the handler later extends in place.
		dragAdapter = new DragNDropAdapter(this, new int[] { R.layout.channel_order_list_item }, new int[] { R.id.channel_order_list_item_text,
				R.id.channel_order_list_item_visible_check }, adapterChannels);

		channelList.setAdapter(dragAdapter);
		((DragNDropListView) channelList).setDropListener(mDropListener);
		((DragNDropListView) channelList).setRemoveListener(mRemoveListener);
		((DragNDropListView) channelList).setDragListener(mDragListener);
	}

	/**
	 * Moves the item inside the adapter, then redraws the visible rows so they show the new order.
	 */
	private DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			dragAdapter.onDrop(from, to);
			channelList.invalidateViews();
		}
	};

	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			dragAdapter.onRemove(which);
			channelList.invalidateViews();
		}
	};

	/**
	 * While dragging, hides the original row and gives it the highlight colour, then restores the
	 * saved colour when the drag stops.
	 */
	private DragListener mDragListener = new DragListener() {

		// 拖放时用半透明背景色突出被拖放项目
		int backgroundColor = 0xe0103010;
		int defaultBackgroundColor;

		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// Saved in a single field for onStopDrag, so only one drag at a time can be restored
			// correctly.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null)
				iv.setVisibility(View.VISIBLE);
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(CustomChannelOrder.this);
			((ProgressDialog) dialog).setMessage(getResources().getText(R.string.Loading));
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Wraps the channel list so it can travel in a Bundle as one Serializable.
	 */
	public static class SerializableChannels implements Serializable {

		private static final long serialVersionUID = 819082336723766110L;

		ArrayList<VoSerializableChannel> channels;

		public ArrayList<VoSerializableChannel> getChannels() {
			return channels;
		}

		public void setChannels(ArrayList<VoSerializableChannel> channels) {
			this.channels = channels;
		}
	}

	/**
	 * Holds its own id, name, order and display fields. The copy constructor reads the given
	 * channel through its getters and stores the values through this class's setters into these
	 * fields.
	 */
	public static class VoSerializableChannel extends VoChannel implements Serializable {

		private static final long serialVersionUID = 8914918063839723043L;

		String id = "";
		String name = "";
		int customOrder = 99999;
		boolean display = true;

		public VoSerializableChannel(VoChannel channel) {
			this.setId(channel.getId());
			this.setName(channel.getName());
			this.setCustomOrder(channel.getCustomOrder());
			this.setDisplay(channel.isDisplay());
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCustomOrder() {
			return customOrder;
		}

		public void setCustomOrder(int customOrder) {
			this.customOrder = customOrder;
		}

		public boolean isDisplay() {
			return display;
		}

		public void setDisplay(boolean display) {
			this.display = display;
		}
	}

}
