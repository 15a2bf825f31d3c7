package com.belrebex.framework;

import app.drive.r_2;

public final class StateResultCallback implements c2.a_2 {
    public final SaveManager.SaveLocation state;

    public StateResultCallback(SaveManager.SaveLocation state) {
        this.state = state;
    }

    @Override
    public final Object a(c2.h_2 request) {
        if (request.l()) {
            this.state.session = (r_2.b_2)request.j();
        } else {
            String folderName = this.state.folderName;
        }

        return null;
    }
}
