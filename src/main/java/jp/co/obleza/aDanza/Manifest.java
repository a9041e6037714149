package jp.co.obleza.aDanza;

/** Automatically generated file. Do not modify! */
public final class Manifest {
  public static final class permission {
    /**
     * Value carries the aDanzaStoreDebug prefix, not this class's own package.
     */
    public static final String C2D_MESSAGE = "jp.co.obleza.aDanzaStoreDebug.permission.C2D_MESSAGE";
  }
}
