/*
 * Shows seven fixed help-question titles taken from string resources, each row with an icon chosen
 * by its position. Tapping a row opens AimQues2Activity with that row's position as "index", so
 * the order in which titles are added is the contract between the two screens. The adapter keeps
 * its own list, which setItems replaces and then refreshes.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;

import java.util.ArrayList;
import java.util.List;

public class AimQues1Activity extends BaseActivity
{
	private ListView questionList;
	private QuestionAdapter adapter;
	
	private BaseActivity currentActivity;
	
	@Override
	public void initLayout()
	{
		// currentActivity serves as the context for inflating rows and building the click Intent.
		currentActivity = this;
		setContentView(R.layout.aim_activity_ques1);
	}

	@Override
	public void initViews()
	{
		questionList = (ListView) findViewById(R.id.lv_ques1);
		// The back button is handled by onClick below, which finishes with RESULT_OK.
		findViewById(R.id.btn_ques1_back).setOnClickListener(this);
	}

	@Override
	public void doEvent()
	{
		// The order here fixes each title's position, from 0 for the account question to 6 for the
		// benefit question, and that position is both the icon choice and the index passed on.
		ArrayList<String> questions = new ArrayList<String>();
		questions.add(getString(R.string.aim_ques_account_title));
		questions.add(getString(R.string.aim_ques_psw_title));
		questions.add(getString(R.string.aim_ques_card_title));
		questions.add(getString(R.string.aim_ques_charge_title));
		questions.add(getString(R.string.aim_ques_withdraw_title));
		questions.add(getString(R.string.aim_ques_invest_title));
		questions.add(getString(R.string.aim_ques_benefit_title));
		
		adapter = new QuestionAdapter();
		questionList.setAdapter(adapter);
		// setItems notifies the adapter, so the rows appear even though the data arrives after
		// setAdapter.
		adapter.setItems(questions);
		
		questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				intent.setClass(currentActivity, AimQues2Activity.class);
				// The index is the row position, from 0 to 6 for the seven titles.
				intent.putExtra("index", position);
				startActivity(intent);
			}
		});
	}
	
	public class QuestionAdapter extends BaseAdapter
	{
		private List<String> items = new ArrayList<String>();
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}
		
		public void setItems(ArrayList<String> list)
		{
			// Clearing and then copying means the adapter holds its own list, and repeated calls
			// replace the rows rather than append to them.
			if (!items.isEmpty())
			{
				items.clear();
			}
			
			items.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			QuestionItemHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(currentActivity).inflate(R.layout.aim_ques1_item, null);
				holder = new QuestionItemHolder();
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_ques_title);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_ques_icon);
				convertView.setTag(holder);			}
			else
			{
				holder = (QuestionItemHolder) convertView.getTag();
			}
			
			holder.titleText.setText(items.get(position));
			
			// Positions 0 to 6 map to aim_ques_0 to aim_ques_6, one for each title added in
			// doEvent.
			switch (position)
			{
				case 0:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_0);
					break;
				case 1:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_1);
					break;
				case 2:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_2);
					break;
				case 3:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_3);
					break;
				case 4:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_4);
					break;
				case 5:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_5);
					break;
				case 6:
					holder.icon.setBackgroundResource(R.drawable.aim_ques_6);
					break;
				default:
					break;
			}
			
			return convertView;
		}
		
		public class QuestionItemHolder
		{
			public TextView titleText;
			public ImageView icon;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the back button is routed here; row taps use the list's item listener.
		if (v.getId() == R.id.btn_ques1_back)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
