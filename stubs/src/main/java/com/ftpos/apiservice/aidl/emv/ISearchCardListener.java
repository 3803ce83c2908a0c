// Stand-in of the Feitian POS service's card search listener (an AIDL interface) for the build and tests.
package com.ftpos.apiservice.aidl.emv;

import android.os.Bundle;

public interface ISearchCardListener {
    void onCardInsert();

    void onCardTapped();

    void onCardSwiped(Bundle track);

    void onError(int code);

    abstract class Stub implements ISearchCardListener {
    }
}
