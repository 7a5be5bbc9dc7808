package com.welrivex.frm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Stand-in for the platform framework's CommonModelUtil: builds beans from maps, each key through
 * the bean's setter of that name ("appID" to setAppID).
 */
public final class CommonModelUtil {

    private static final Logger LOGGER = Logger.getLogger(CommonModelUtil.class);

    private CommonModelUtil() {
    }

    /**
     * @return one bean a map, in the maps' order; null when a bean cannot be built or set
     */
    public static <T> List<T> mapsToBeans(Collection<? extends Map<String, ?>> maps, Class<T> beanClass) {
        List<T> beans = new ArrayList<T>();
        try {
            for (Map<String, ?> map : maps) {
                BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(BeanUtils.instantiate(beanClass));
                bean.setPropertyValues(new MutablePropertyValues(map));
                beans.add(beanClass.cast(bean.getWrappedInstance()));
            }
        } catch (BeansException e) {
            LOGGER.error("mapsToBeans failed: " + e);
            return null;
        }
        return beans;
    }
}
