/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package jp.branotix.nobapp.atuner;

public interface Marker {
}
