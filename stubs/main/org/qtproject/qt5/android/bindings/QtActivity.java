// Stand-in for Qt's host activity (org.qtproject.qt5.android.bindings.QtActivity), which no
// registry serves: a plain Activity, so that SolsticeActivity builds and runs without Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
