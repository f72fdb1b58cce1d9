/*
 * Adapter that lists accounts in a dialog, one row per account, each with a sport center name and
 * logo. The constructor looks up the name and logo URL for every account once through CommonUtils.
 * It stores them in lists parallel to the account list, so a single position indexes all three.
 * getView then reads them by position and loads the logo with Glide.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class AccountsAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mAccounts;
    private List<String> mSportCenterNames;
    private List<String> mSportCenterLogoUrl;


    /**
     * The account list is kept by reference, so it must not change after construction, or the name
     * and logo lists no longer line up with it.
     */
    public AccountsAdapter(Context context, List<String> accounts) {
        mContext = context;
        mAccounts = accounts;
        mSportCenterNames = new ArrayList<>();
        mSportCenterLogoUrl = new ArrayList<>();
        for(String accName : mAccounts){
            mSportCenterNames.add(CommonUtils.getSportCenterName(accName, context));
            String url = CommonUtils.getSportCenterLogoUrl(accName, context);
            // An empty URL is stored as null, because a null model makes Glide show the fallback
            // logo.
            mSportCenterLogoUrl.add(url == null || url.isEmpty() ? null : url);

        }

    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public String getItem(int position) {
        return mAccounts.get(position);
    }

    public String getSportCenterName(int position){
        return mSportCenterNames.get(position);
    }

    public String getSportCenterLogoUrl(int position){
        return mSportCenterLogoUrl.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.accounts_dialog_list_item, null);
        }

        ((TextView)convertView.findViewById(R.id.account_sc_name)).setText(getSportCenterName(position));
        ((TextView) convertView.findViewById(R.id.account_sc_email)).setText(getItem(position));

        ImageView logo = (ImageView) convertView.findViewById(R.id.account_logo);

        RequestBuilder req = Glide.with(mContext).load(getSportCenterLogoUrl(position))
                .fitCenter()
                .placeholder(R.drawable.wq_logo)
                .fallback(R.drawable.wq_logo);
        req.into(logo);
        return convertView;
    }
}
