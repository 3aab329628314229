/*
 * Builds a full-screen chat dialog in code and fills it with messages handed in from elsewhere.
 * Initialize lays out a scrolling message list above an input bar, wires the Send button to the
 * socket manager, and creates a Handler on the calling thread's looper. ReceivedMessages and
 * ReceivedSingleMessage turn each ChatMessage into a disabled text view through AddMessageToChat,
 * then post the batch to that Handler. The Handler replaces or extends the list and scrolls to the
 * end, so Initialize must run before either receive method.
 */
package com.dsi.efmaudit.custom;

import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dsi.efmaudit.DataModels.ChatMessage;
import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.R;
import com.dsi.efmaudit.ServerManager;

import java.util.ArrayList;

public class ChatPopup
{
	/**
	 * Static, so the open chat dialog is reachable without the instance; each Initialize replaces
	 * it.
	 */
	public static Dialog initialDialog;
	
	ServerManager m_objServer;
	
	private ScrollView lynTop;
	private LinearLayout layoutTop;
	private EditText editChatNewMessage;
	
	/**
	 * Batch filled by AddMessageToChat; each receive call makes a fresh list.
	 */
	ArrayList<EditText> arChatMessages;
	
	Handler myHandler;

	/**
	 * Must run on a thread with a Looper, normally the UI thread, because the no-argument Handler
	 * created at the end binds to it.
	 */
	public void Initialize(ServerManager objServer)
	{
		m_objServer = objServer;

		initialDialog = new Dialog(Globals.activity, R.style.Dialog);

		initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		initialDialog.setCanceledOnTouchOutside(false);

		initialDialog.setContentView(R.layout.empty_layout);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		
		lp.copyFrom(initialDialog.getWindow().getAttributes());

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		initialDialog.getWindow().setAttributes(lp);
		
		RelativeLayout mainLayout = initialDialog.findViewById(R.id.mainLayoutTopT);
		
		LinearLayout objchatLayout = new LinearLayout(Globals.activity);

		LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		objchatLayout.setOrientation(LinearLayout.VERTICAL);
		
		objchatLayout.setLayoutParams(chatParams);

		// The message area takes weight 28 and the input bar 4 of this 32; inside the bar the edit
		// field takes 8 and the button 2 of 10.
		objchatLayout.setWeightSum(32);
		
		lynTop = new ScrollView(Globals.activity);
		
		LinearLayout.LayoutParams linTopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

		linTopParams.weight = 28;
		
		lynTop.setLayoutParams(linTopParams);
		
		objchatLayout.addView(lynTop);
		
		LinearLayout linBottom = new LinearLayout(Globals.activity);

		LinearLayout.LayoutParams linBottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

		linBottomParams.weight = 4;

		linBottomParams.setMargins(0, 10, 0,10);
		
		linBottom.setLayoutParams(linBottomParams);
		
		objchatLayout.addView(linBottom);

		layoutTop = new LinearLayout(Globals.activity);

		layoutTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		layoutTop.setOrientation(LinearLayout.VERTICAL);
		
		lynTop.addView(layoutTop);
		
		LinearLayout llBottom = new LinearLayout(Globals.activity);

		llBottom.setWeightSum(10);

		llBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		llBottom.setOrientation(LinearLayout.HORIZONTAL);
		
		linBottom.addView(llBottom);
		
		editChatNewMessage = new EditText_Ext(Globals.activity);

		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

		editParams.setMargins(10, 0, 10, 0);

		editParams.weight = 8;

		editChatNewMessage.setLayoutParams(editParams);

		editChatNewMessage.setHint(R.string.SendMessage);

		llBottom.addView(editChatNewMessage);

		Button btnSendMessage = new Button(Globals.activity);

		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);

		btnParams.setMargins(10, 0, 10, 0);

		btnParams.weight = 2;

		btnSendMessage.setLayoutParams(btnParams);

		btnSendMessage.setText("Send");

		btnSendMessage.setOnClickListener( view ->
		{
			// Empty input is ignored, so blank messages are never sent.
			if(editChatNewMessage.getText() == null)
			{
				return;
			}

			if(editChatNewMessage.getText().toString().length() == 0)
			{
				return;
			}

			Globals.socketManager.ChatSendMessage(editChatNewMessage.getText().toString());
			
			editChatNewMessage.setText("");
		});

		llBottom.addView(btnSendMessage);

		mainLayout.addView(objchatLayout);

		// A failed show is only logged, so setup continues and the Handler is still created.
		try
		{
			initialDialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		myHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Get return message from thread...

				boolean boAll = msg.arg1 == 1;
				// The batch travels with its message, so a later batch cannot replace it first.
				ArrayList<EditText> arBatch = (ArrayList<EditText>) msg.obj;

				// A full history (arg1 1) clears the list first; a single update (arg1 0) only
				// appends.
				if(boAll == true)
				{
					layoutTop.removeAllViews();
				}
				
				// Views are added from the end of the batch backwards, so a batch [A, B, C] shows
				// as C, B, A from top to bottom.
				for (int nIndex = arBatch.size() - 1 ; nIndex >= 0 ; nIndex --)
				{
					EditText objEdit = arBatch.get(nIndex);
					
					layoutTop.addView(objEdit);
				}
				
				// Posted so the scroll runs after the new views are laid out.
				lynTop.post( () -> lynTop.fullScroll(ScrollView.FOCUS_DOWN) );
			}
		};
	}

	public void ScrollToBottom()
	{
		lynTop.post(() -> lynTop.fullScroll(ScrollView.FOCUS_DOWN));
	}
	
	/**
	 * Replaces the whole conversation: builds the views on the calling thread and sends them with
	 * arg1 1.
	 */
	public void ReceivedMessages(ArrayList<ChatMessage> arMessages)
	{
		arChatMessages = new ArrayList<EditText>();
		
		for(int nIndex = 0 ; nIndex < arMessages.size() ; nIndex ++)
		{
			AddMessageToChat(arMessages.get(nIndex));
		}
		
		Message msgObj = myHandler.obtainMessage();

		msgObj.arg1 = 1;
		msgObj.obj = arChatMessages;
		
		myHandler.sendMessage(msgObj);
	}
	
	/**
	 * Same as ReceivedMessages but with arg1 0, so the views are appended to what is shown.
	 */
	public void ReceivedSingleMessage(ArrayList<ChatMessage> arMessages)
	{
		arChatMessages = new ArrayList<EditText>();
		
		for(int nIndex = 0 ; nIndex < arMessages.size() ; nIndex ++)
		{
			AddMessageToChat(arMessages.get(nIndex));
		}
		
		Message msgObj = myHandler.obtainMessage();

		msgObj.arg1 = 0;
		msgObj.obj = arChatMessages;
		
		myHandler.sendMessage(msgObj);
	}
	
	/**
	 * Requires arChatMessages to have been created by a receive method. A message whose nUserID
	 * equals the logged-in user's ID sits at the right and shows text then date. Any other message
	 * shows sender, text and date, with the sender coloured on API 23 and later.
	 */
	public void AddMessageToChat(ChatMessage chatMess)
	{
		EditText editText = new EditText_Ext(Globals.activity);

		editText.setEnabled(false);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(10, 15, 10, 0);

		Spannable spannable = new SpannableString(chatMess.strText + "\r\n" + chatMess.strDateTime );

		if(chatMess.nUserID == Globals.activity.objServer.nUserId)
		{
	    	params.gravity = Gravity.END;

			editText.setGravity(Gravity.END);

			// For text "Hi" in "Hi\r\n12:00", the half-size span starts at 2 + 1 = 3, the line
			// feed, and runs to the end.
			spannable.setSpan(new RelativeSizeSpan(0.5f), chatMess.strText.length() + 1, spannable.length(), 0);
	    }
	    else
	    {
	    	spannable = new SpannableString(chatMess.strSender + "\r\n" + chatMess.strText + "\r\n" + chatMess.strDateTime);
	    	
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				spannable.setSpan(new ForegroundColorSpan(Globals.activity.getColor(R.color.TextColor)), 0, chatMess.strSender.length(), 0);
			}
			
			// For sender "Bo" and text "Hi", the span starts at 2 + 2 + 2 = 6, the break before
			// the date.
			spannable.setSpan(new RelativeSizeSpan(0.5f), (chatMess.strSender.length() + chatMess.strText.length() + 2) , spannable.length(), 0);
		}


		editText.setLayoutParams(params);
		
		editText.setText(spannable);
		
		arChatMessages.add(editText);
	}
}
