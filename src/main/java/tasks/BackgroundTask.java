package tasks;

import android.app.Activity;

/**
 * Tarea en segundo plano: doInBackground() fuera del hilo de UI y después onPostExecute()
 * en el hilo de UI de la actividad. Se lanza con execute().
 */
public abstract class BackgroundTask {

    private final Activity activity;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    // Trabajo fuera del hilo de UI.
    public abstract void doInBackground();

    // Resultado en el hilo de UI.
    public abstract void onPostExecute();

    public void execute() {
        new Thread(() -> {
            doInBackground();
            activity.runOnUiThread(this::onPostExecute);
        }).start();
    }
}
