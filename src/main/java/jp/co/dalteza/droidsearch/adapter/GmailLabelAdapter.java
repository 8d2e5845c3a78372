/*
 * Builds the Gmail label list that an account's adapter shows, using the access token held by the
 * superclass. getData fetches every label, then drops those in the unsupported set and those whose
 * label-list visibility is set to something other than shown or shown-if-unread. It replaces the
 * names of UNREAD, INBOX and IMPORTANT with localized strings. The kept labels come out in two
 * blocks: system labels first, grouped by a priority key, then user labels sorted by label id.
 * Labels of any other type are left out.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.Context;

import com.google.api.client.json.GenericJson;
import com.google.api.services.gmail.model.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.googleapi.AbstractGoogleApiHelper;
import jp.co.dalteza.googleapi.GmailAccessHelper;
import jp.co.dalteza.util.HashMultimap;

public class GmailLabelAdapter extends AbstractGmailAdapter{
	private final static String LabelTypeUser = "user";
	private final static String LabelTypeSystem = "system";
	
	private final static String LabelListVisibilityShow = "labelShow";
	private final static String LabelListVisibilityShowIfUnread = "labelShowIfUnread";
	private final static String LabelListVisibilityHide = "labelHide";
	
	private final static String MessageListVisibilityShow = "show";
	private final static String MessageListVisibilityHide = "hide";
	
	private final static HashMap<String, Integer> ExchangeLabelIdMap = new HashMap<String, Integer>();
	private final static HashMap<String, Integer> HighPriorityLabelIdMap = new HashMap<String, Integer>();
	/**
	 * Only the keys matter here; the values just mark that a key is present.
	 */
	private final static HashMap<String, Object> UnsupportLabelNameMap = new HashMap<String, Object>();
	
	/**
	 * This key is larger than any priority key in the map, so system labels without a set priority
	 * sort after UNREAD (0) and INBOX (1).
	 */
	private final static int LowPrioritySystemLabelKey = Integer.MAX_VALUE;
	
	static{
		ExchangeLabelIdMap.put("UNREAD", R.string.mail_unread);
		ExchangeLabelIdMap.put("INBOX", R.string.mail_inbox);
		ExchangeLabelIdMap.put("IMPORTANT", R.string.mail_important);
		
		HighPriorityLabelIdMap.put("UNREAD", 0);
		HighPriorityLabelIdMap.put("INBOX", 1);

		UnsupportLabelNameMap.put("CATEGORY_PROMOTIONS", new Object());
		UnsupportLabelNameMap.put("CATEGORY_UPDATES", new Object());
		UnsupportLabelNameMap.put("CATEGORY_PERSONAL", new Object());
		UnsupportLabelNameMap.put("CATEGORY_SOCIAL", new Object());
		UnsupportLabelNameMap.put("CATEGORY_FORUMS", new Object());
		UnsupportLabelNameMap.put("STARRED", new Object());
		UnsupportLabelNameMap.put("TRASH", new Object());
		UnsupportLabelNameMap.put("SENT", new Object());
		UnsupportLabelNameMap.put("DRAFT", new Object());
	}
	
	public GmailLabelAdapter(Context context, String accountName, AbstractGmailAdapter.ViewCreator viewCreator, AbstractGmailAdapter.OAuthAuthenticateCallback oAuthAuthenticateCallback){
		super(context, accountName, viewCreator, oAuthAuthenticateCallback);
	}
	
	@Override
	protected int getData(List<GenericJson> returnDataList) throws AbstractGoogleApiHelper.GoogleApiAuthorizationException {
		// Stays -1 when no label list comes back, so the caller gets -1 and returnDataList is left
		// unchanged.
		int ret = -1;
		GmailAccessHelper accessHelper = getGmailAccessHelper();
		
		accessHelper.setAccessToken(mAccessToken, mAccessTokenType);
		
		List<Label> labelList = accessHelper.getLabelList();
		
		if(labelList != null){
			Context context = getContext();
			HashMultimap<Integer, Label> systemLabelMap = new HashMultimap<Integer, Label>();
			HashMap<String, Label> userLabelMap = new HashMap<String, Label>();
			ArrayList<String> userLabelList = new ArrayList<String>();
			
			for(Label label : labelList){
				String labelId = label.getId();
				String labelListVisibility = label.getLabelListVisibility();
				
				// A missing or empty visibility counts as shown, so labels that lack the field are
				// kept.
				if(UnsupportLabelNameMap.get(labelId) == null &&
					(labelListVisibility == null ||
					labelListVisibility.length() == 0 ||
					LabelListVisibilityShow.equals(labelListVisibility) ||
					LabelListVisibilityShowIfUnread.equals(labelListVisibility))){
					Integer exchangeResId = ExchangeLabelIdMap.get(labelId);
					
					if(exchangeResId != null){
						// Only the name shown to the user changes; the id keeps its Gmail value
						// and is still used for the type and priority checks below.
						label.setName(context.getString(exchangeResId));
					}
					
					String type = label.getType();
					
					if(LabelTypeUser.equals(type)){
						userLabelMap.put(labelId, label);
						userLabelList.add(labelId);
					}else if(LabelTypeSystem.equals(type)){
						// For example, UNREAD gets key 0, INBOX gets 1, and IMPORTANT gets
						// MAX_VALUE, so they come out in the order UNREAD, INBOX, IMPORTANT.
						Integer key = HighPriorityLabelIdMap.get(labelId);
						
						if(key == null){
							key = LowPrioritySystemLabelKey;
						}
						
						systemLabelMap.add(key, label);
					}
				}
			}
			
			{
				List<Integer> keySetForSystemLabel = systemLabelMap.keyList();
				
				// Keys are sorted ascending; labels that share a key are added in the order the
				// multimap returns them.
				Collections.sort(keySetForSystemLabel);
				
				for(Integer key : keySetForSystemLabel){
					List<Label> valueListForKey = systemLabelMap.get(key);
					
					if(valueListForKey != null){
						for(Label labelForKey : valueListForKey){
							returnDataList.add(labelForKey);
						}
					}
				}
			}
			
			{
				// User labels are sorted by label id, not by display name, so ids such as Label_1
				// and Label_2 come out in that order.
				Collections.sort(userLabelList);
				
				for(String key : userLabelList){
					Label value = userLabelMap.get(key);
					
					if(value != null){
						returnDataList.add(value);
					}
				}
			}

			
			// 0 means the fetch worked, even when every label was filtered out and nothing was
			// added.
			ret = 0;
		}
		
		return ret;
	}

	@Override
	public void getDataAsync(AbstractGmailAdapter.DataCallback dataCallback) {
		// Adds nothing to the superclass behaviour; the call is passed on unchanged.
		super.getDataAsync(dataCallback);
	}

}
