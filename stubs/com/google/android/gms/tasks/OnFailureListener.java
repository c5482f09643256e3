// Stand-in for Play services' OnFailureListener, which no registry here serves.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
