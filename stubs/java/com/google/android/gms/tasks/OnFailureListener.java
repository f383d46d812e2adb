// Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks), written from this app's callers.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
