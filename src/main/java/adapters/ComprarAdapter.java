package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.psapp_g2.R;

import java.util.List;

import model.BonoCompra;

/** Lista de bonos para comprar: nombre e importe; una fila pulsada avisa al listener. */
public class ComprarAdapter extends RecyclerView.Adapter<ComprarAdapter.ViewHolder> {

    public interface OnBonoSeleccionadoListener {
        void onBonoSeleccionado(BonoCompra bono);
    }

    private final Context context;
    private final List<BonoCompra> bonos;
    private OnBonoSeleccionadoListener listener;

    public ComprarAdapter(Context context, List<BonoCompra> bonos) {
        this.context = context;
        this.bonos = bonos;
    }

    public void setListener(OnBonoSeleccionadoListener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nombre, importe;

        ViewHolder(View row) {
            super(row);
            nombre = row.findViewById(R.id.row_bono_compra_nombre);
            importe = row.findViewById(R.id.row_bono_compra_importe);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_bono_compra, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BonoCompra bono = bonos.get(position);
        holder.nombre.setText(bono.nombre);
        holder.importe.setText(context.getString(R.string.bono_importe, bono.importe));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onBonoSeleccionado(bono);
        });
    }

    @Override
    public int getItemCount() {
        return bonos.size();
    }
}
