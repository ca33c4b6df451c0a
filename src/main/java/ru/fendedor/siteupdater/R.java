package ru.fendedor.siteupdater;

public final class R {
    private R() {
    }
}
