/*
 * Declares a Mapper whose single operation converts a source using a prototype and context.
 */
package app.transform;

import context.ConversionContext;
import core.Mapper;

public interface Converter extends Mapper{

    public Object convert(Object source, Object prototype, ConversionContext context);
}
