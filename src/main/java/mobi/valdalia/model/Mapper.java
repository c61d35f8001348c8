/*
 * Single-method conversion from one type to another, used by the social mappers.
 */
package mobi.valdalia.model;

public interface Mapper<T1, T2> {
    T2 map(T1 object);
}
