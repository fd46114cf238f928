package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.psapp_g2.R;

import java.util.List;

import model.Acceso;

/** Lista de accesos: fecha, hora, mensaje, nivel y centro de cada uno. */
public class AccesosAdapter extends BaseAdapter {
    private final Context context;
    private final List<Acceso> accesos;

    public AccesosAdapter(Context context, List<Acceso> accesos) {
        this.context = context;
        this.accesos = accesos;
    }

    @Override
    public int getCount() {
        return accesos.size();
    }

    @Override
    public Acceso getItem(int position) {
        return accesos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) row = LayoutInflater.from(context).inflate(R.layout.row_acceso, parent, false);
        Acceso acceso = getItem(position);
        ((TextView) row.findViewById(R.id.row_acceso_fecha)).setText(acceso.fecha);
        ((TextView) row.findViewById(R.id.row_acceso_hora)).setText(acceso.hora);
        ((TextView) row.findViewById(R.id.row_acceso_mensaje)).setText(acceso.mensaje);
        ((TextView) row.findViewById(R.id.row_acceso_nivel)).setText(acceso.nivel);
        ((TextView) row.findViewById(R.id.row_acceso_instalacion)).setText(acceso.instalacion);
        return row;
    }
}
