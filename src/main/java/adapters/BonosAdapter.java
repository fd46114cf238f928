package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_g2.R;

import java.util.List;

import model.Bono;

/** Lista de los bonos de la persona: nombre, sesiones restantes y caducidad. */
public class BonosAdapter extends RecyclerView.Adapter<BonosAdapter.ViewHolder> {
    private final Context context;
    private final List<Bono> bonos;

    public BonosAdapter(Context context, List<Bono> bonos) {
        this.context = context;
        this.bonos = bonos;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nombre, sesiones, caducidad;

        ViewHolder(View row) {
            super(row);
            nombre = row.findViewById(R.id.row_bono_nombre);
            sesiones = row.findViewById(R.id.row_bono_sesiones);
            caducidad = row.findViewById(R.id.row_bono_caducidad);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_bono, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bono bono = bonos.get(position);
        holder.nombre.setText(bono.nombre);
        holder.sesiones.setText(context.getString(R.string.bono_sesiones, bono.sesionesRestantes, bono.sesionesTotales));
        holder.caducidad.setText(context.getString(R.string.bono_caducidad, bono.fechaCaducidad));
    }

    @Override
    public int getItemCount() {
        return bonos.size();
    }
}
