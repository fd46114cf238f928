package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.psapp_g2.R;

import java.util.List;

import app.session.AppUtils;
import app.session.ResourceNames;
import base.BaseActivity;
import model.Partner;

/** Rejilla del menu: icono y nombre de cada opcion; al pulsarla avisa a la actividad. */
public class PartnerAdapter extends BaseAdapter {
    private final Context context;
    private final List<Partner> partners;

    public PartnerAdapter(Context context, List<Partner> partners) {
        this.context = context;
        this.partners = partners;
    }

    @Override
    public int getCount() {
        return partners == null ? 0 : partners.size();
    }

    @Override
    public Partner getItem(int position) {
        return partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) row = LayoutInflater.from(context).inflate(R.layout.row_partner, parent, false);
        Partner partner = getItem(position);

        ImageView icon = row.findViewById(R.id.row_partner_icon);
        // Icono propio de la app si lo hay; si no, el descargado para su nombre de imagen.
        if (partner.imageResId != 0) icon.setImageResource(partner.imageResId);
        else icon.setImageDrawable(AppUtils.loadIconDrawable(ResourceNames.iconId(partner.imageName), context.getResources(), context));
        ((TextView) row.findViewById(R.id.row_partner_name)).setText(partner.name);

        row.setOnClickListener(v -> ((BaseActivity) context).onMenuOptionSelected(partner));
        return row;
    }
}
