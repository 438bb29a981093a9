package app.collections;

import java.util.LinkedHashMap;

public class ObjectHashMap<K, V> extends LinkedHashMap<K, V> {
}
