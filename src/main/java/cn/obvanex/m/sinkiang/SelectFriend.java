/*
 * Shows a multi-select list of contacts merged from the phone book and the SIM card, and sends the
 * chosen ones to ShareBySMS. The list data and the mCheck flags are parallel lists kept index for
 * index: the adapter fills mCheck with one false per contact, and each checkbox writes its row's
 * flag. Both the back and save buttons collect the checked contacts, pass them as a parcelable
 * list extra, start ShareBySMS and finish this activity.
 */
package cn.obvanex.m.sinkiang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.obvanex.m.sinkiang.util.GetPhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectFriend extends ComWebActivity
{
	private ListViewAdapter adapter;
	private ListView lv;
	private TextView tvBack;
	private TextView tvSave;
	private TextView tvTitle;
	public List<ContactEntity> data = null;
	public ArrayList<Boolean> mCheck = null;
	public WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_friend);
		webView = new WebView(this);
		configWebview(webView,null);
		
		lv = (ListView) findViewById(R.id.all_friend);
		tvBack = (TextView) findViewById(R.id.share_back);
		tvSave = (TextView) findViewById(R.id.share_save);
		tvTitle = (TextView) findViewById(R.id.share_title);
		// Must run after the findViewById calls above, because it sets text and listeners on those
		// views.
		init();
		// The constructor creates empty data and mCheck lists when they are null; setDataContent
		// then replaces data and adds one false flag per contact.
		adapter = new ListViewAdapter(this);
		adapter.setDataContent((ArrayList)setDataChange());
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setAdapter(adapter);
	}
	
	public void init()
	{
		tvTitle.setText(getString(R.string.select_friend));
		
		// Back does the same as save, so the current selection is kept either way.
		tvBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent  intent =  new Intent(SelectFriend.this,ShareBySMS.class);
				intent.putParcelableArrayListExtra(GlobalConst.SELECT_LIST, getIsSelecetNumber());
				SelectFriend.this.startActivity(intent);
				finish();
			}
		});
		
		tvSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent  intent =  new Intent(SelectFriend.this,ShareBySMS.class);
				intent.putParcelableArrayListExtra(GlobalConst.SELECT_LIST, getIsSelecetNumber());
				SelectFriend.this.startActivity(intent);
				finish();
			}
		});
	}
	
	public ArrayList<ContactEntity> getIsSelecetNumber()
	{
		// Collects the contacts whose flag is set; for example, flags [false, true, true] select
		// data[1] and data[2].
		ArrayList<ContactEntity> selectData = new ArrayList<ContactEntity>();
		for (int i = 0; i < mCheck.size(); i++)
		{
			if (mCheck.get(i))
			{
				selectData.add(data.get(i));
			}
		}
		return selectData;
	}
	
	class ListViewAdapter extends BaseAdapter
	{
		public LayoutInflater mInflater = null ;

		public ListViewAdapter(Context ctx)
		{
			if (mInflater == null)
			{
				mInflater = LayoutInflater.from(ctx);
			}
			if(data==null)
			{
				data = new ArrayList<ContactEntity>();
			}
			if(mCheck==null)
			{
				mCheck = new ArrayList<Boolean>();
			}
		}
		
		public void setDataContent(ArrayList<ContactEntity> mList)
		{
			data = mList;
			// Appends flags rather than resetting them, so mCheck must be empty when this is
			// called for it to match data in length.
			for (int i = 0; i < data.size(); i++)
			{
				mCheck.add(false);
			}
			notifyDataSetChanged();
		}
		
		public int getCount()
		{
			return null == data ? 0 : data.size();
		}
		
		public Object getItem(int position)
		{
			return data.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ItemContent itemcontent = null;
			// The flag is read before binding, because any old listener on a recycled row can fire
			// during setChecked.
			Boolean checkState = mCheck.get(position);
			if (convertView == null)
			{
				itemcontent = new ItemContent();
				convertView = mInflater.inflate(R.layout.list_item, null);

				itemcontent.tvName = (TextView) convertView.findViewById(R.id.contact_name);
				itemcontent.tvContactId = (TextView) convertView.findViewById(R.id.contact_id);
				itemcontent.tvPhoneNumber = (TextView) convertView.findViewById(R.id.phone_number);
				itemcontent.cbSelect = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(itemcontent);
			}
			else
			{
				itemcontent = (ItemContent) convertView.getTag();
			}

			itemcontent.tvName.setText(data.get(position).getContactName());
			itemcontent.tvPhoneNumber.setText(data.get(position).getPhoneNumber());
			// Setting the id to the row position lets the listener find its row index; on a
			// recycled view, an old listener that fires during setChecked writes the same flag
			// back to this position.
			itemcontent.cbSelect.setId(position);
			itemcontent.cbSelect.setChecked(checkState);

			itemcontent.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					mCheck.set(buttonView.getId(), isChecked);
					// Redraws the rows so their checkboxes match mCheck.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public class ItemContent
		{
			public TextView tvName;
			public TextView tvContactId;
			public TextView tvPhoneNumber;
			public CheckBox cbSelect;
		}
	}
	
	/**
	 * 1.获取通讯录所有联系人。
	 * 2.获取SIM卡中所有的联系人。
	 * 3.去除重复联系人。
	 */
	public  List<ContactEntity> setDataChange()
	{
		// Removes phone-book entries equal to a SIM entry, then appends all SIM entries, so each
		// duplicate is kept once as its SIM copy at the end. For example, phone [A, B] and SIM [B,
		// C] give [A, B, C].
		List<ContactEntity> phoneNumber = GetPhoneNumberUtil.getContactPhoneNumber(this);
		List<ContactEntity> simNumber = GetPhoneNumberUtil.getSimCardPhoneNumber(this);
		phoneNumber.removeAll(simNumber);
		for(int i=0;i<simNumber.size();i++)
		{
			phoneNumber.add(simNumber.get(i));
		}
		return phoneNumber;
	}
}
