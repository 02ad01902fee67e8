package com.ixroza.ant.osgi.xmlschema;

import com.digev.fw.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAllMember;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.utils.XmlSchemaRef;

/**
 * XMLSchema type wrapper class which produces additional information abouts
 * properties and related types.
 */
public class TypeModel {
  /**
   * Logging system
   */
  private static final Log log = Log.getLog(TypeModel.class);
  /**
   * XML Schema type representation.
   */
  private XmlSchemaType type;
  /**
   * XML Schema element representation.
   */
  private XmlSchemaElement element;
  /**
   * Maximum occurence of the type.
   */
  private Long maxOccurs;
  /**
   * Minimum occurence of the type.
   */
  private Long minOccurs;
  /**
   * Whether this type is used as a collection of values.
   */
  private boolean isCollection = false;
  /**
   * XML Schema collection.
   */
  private XMLSchemaInspector schemas;
  /**
   * Cache for properties of this type. Parsed XML Schema content to properties.
   */
  private List<PropertyModel> properties;
  /**
   * Cache for all related complex types of this type. Not any primitives,
   * simple and list types.
   */
  private Set<TypeModel> related;

  /**
   * Simple constructor.
   * 
   * @param type
   * @param schemas
   */
  public TypeModel(XmlSchemaType type, XMLSchemaInspector schemas) {
    super();
    this.type = type;
    this.schemas = schemas;
  }

  /**
   * Simple constructor.
   * 
   * @param element
   * @param schemas
   */
  public TypeModel(XmlSchemaElement element, XMLSchemaInspector schemas) {
    super();
    this.element = element;
    this.schemas = schemas;
  }

  /**
   * A named schema type wins over the element's own name, so elements sharing one named type map
   * to the same model name; an anonymous inline type falls back to the element name.
   */
  public String getName() {
    if (element != null) {
      XmlSchemaType model = element.getSchemaType();
      if (model != null) {
        if (model.getName() != null) {
          return model.getName();
        }
      }
      return element.getName();
    } else {
      return type.getName();
    }
  }

  /**
   * Check if the type is a primitive or simple XML Schema type.
   */
  public boolean isPrimitive() {
    // The wrapped type is checked before the element. A model holding neither counts as primitive.
    if (type != null) {
      return type instanceof XmlSchemaSimpleType;
    } else if (element != null) {
      if (element.getSchemaType() instanceof XmlSchemaSimpleType) {
        return true;
      } else {
        return false;
      }
    }
    // TODO if list method will say that type is list not primitive
    // basically its a list of primitives no other way to serialize except as
    // unbounded property
    return true;
  }

  /**
   * Check if the type is unbounded list.
   */
  public boolean isUnbounded() {
    // Unbounded maxOccurs is reported as Long.MAX_VALUE, so only that exact value counts as
    // unbounded.
    return getMaxOccurs() == Long.MAX_VALUE;
  }

  /**
   * An explicit override wins. Otherwise the element's maxOccurs is used, and a model built from a
   * bare type defaults to 1.
   */
  public long getMaxOccurs() {
    if (maxOccurs != null) {
      return maxOccurs;
    }
    if (element != null) {
      return element.getMaxOccurs();
    } else {
      return 1;
    }
  }

  public void setMaxOccurs(Long maxOccurs) {
    this.maxOccurs = maxOccurs;
  }

  /**
   * Same precedence as getMaxOccurs: override, then element, then 1.
   */
  public long getMinOccurs() {
    if (minOccurs != null) {
      return minOccurs;
    }
    if (element != null) {
      return element.getMinOccurs();
    } else {
      return 1;
    }
  }

  public void setMinOccurs(Long minOccurs) {
    this.minOccurs = minOccurs;
  }

  public boolean isCollection() {
    return isCollection;
  }

  public void setCollection(boolean collection) {
    isCollection = collection;
  }

  /**
   * Only plain attributes become properties; other attribute entries are skipped. Null or empty
   * input gives an empty list.
   */
  protected List<PropertyModel> getAttributes(List<XmlSchemaAttributeOrGroupRef> attrs) {
    List<PropertyModel> result = new ArrayList<PropertyModel>();
    if (attrs != null && !attrs.isEmpty()) {
      for (XmlSchemaAttributeOrGroupRef attr : attrs) {
        if (attr instanceof XmlSchemaAttribute) {
          XmlSchemaAttribute attribute = (XmlSchemaAttribute) attr;
          // A reference is replaced by its target, but only when the target resolves; otherwise
          // the referencing attribute itself is used.
          if (attribute.getRef() != null) {
            XmlSchemaRef<XmlSchemaAttribute> ref = attribute.getRef();
            if (ref.getTarget() != null) {
              attribute = ref.getTarget();
            }
          }
          XmlSchemaType schemaType = attribute.getSchemaType();
          // With no inline type, the named type is looked up. With no type name either, the
          // attribute is treated as xs:string.
          if (schemaType == null) {
            if (attribute.getSchemaTypeName() != null) {
              schemaType = schemas.getType(attribute.getSchemaTypeName());
            } else {
              schemaType = schemas.getType(new QName("http://www.w3.org/2001/XMLSchema", "string"));
            }
            // TODO throw exception or log
          }
          TypeModel model = new TypeModel(schemaType, schemas);

          // Only use="required" gives minOccurs 1. Optional, prohibited and unset all give 0.
          model.setMinOccurs(XmlSchemaUse.REQUIRED == attribute.getUse() ? 1L
              : 0L);
          PropertyModel property = new PropertyModel(attribute.getName(), model);
          property.setRequired(XmlSchemaUse.REQUIRED == attribute.getUse());
          result.add(property);
        }
      }
    }
    return result;
  }

  /**
   * Get the list of properties in this type.
   */
  public PropertyModel[] getProperties() {
    // A model built from an element takes the element's schema type.
    XmlSchemaType schemaType = type;
    if (schemaType == null) {
      schemaType = element.getSchemaType();
    }
    // Properties are built and cached only for complex types. Simple types return null on every
    // call.
    if (properties == null && schemaType instanceof XmlSchemaComplexType) {
      properties = new ArrayList<PropertyModel>();
      XmlSchemaComplexType complex = (XmlSchemaComplexType) schemaType;
      List<XmlSchemaAttributeOrGroupRef> attrs = complex.getAttributes();
      if (attrs != null && !attrs.isEmpty()) {
        properties.addAll(getAttributes(attrs));
      }
      // A direct particle excludes the extension path. Otherwise the order is own attributes,
      // extension attributes, base type properties, then extension elements.
      XmlSchemaParticle particle = complex.getParticle();
      if (particle != null) {
        getParticleProperties(particle, properties);
      } else {
        XmlSchemaContentModel model = complex.getContentModel();
        if (model instanceof XmlSchemaComplexContent) {
          XmlSchemaContent content = ((XmlSchemaComplexContent) model).getContent();
          if (content instanceof XmlSchemaComplexContentExtension) {
            attrs = ((XmlSchemaComplexContentExtension) content).getAttributes();
            // add attributes from extension as properties
            properties.addAll(getAttributes(attrs));
            QName name = ((XmlSchemaComplexContentExtension) content).getBaseTypeName();
            if (name != null) {
              XmlSchemaType base = schemas.getType(name);
              if (base != null) {
                // The base type gets a fresh model, so its properties are rebuilt rather than
                // taken from any cache.
                TypeModel baseType = new TypeModel(base, schemas);
                // add base type properties
                properties.addAll(Arrays.asList(baseType.getProperties()));
              }
            }
            particle = ((XmlSchemaComplexContentExtension) content).getParticle();
            if (particle != null) {
              getParticleProperties(particle, properties);
            }
          }
        }
      }
    }
    // Each call returns a new array over the cached list.
    if (properties != null) {
      // make array
      return properties.toArray(new PropertyModel[properties.size()]);
    } else {
      return null;
    }
  }

  /**
   * Add properties from particle object.
   * 
   * @param particle XmlSchemaParticle.
   * @param properties Properties collection.
   */
  protected void getParticleProperties(XmlSchemaParticle particle,
      List<PropertyModel> properties) {
    // if we have sequence we add items into properties
    if (particle instanceof XmlSchemaSequence) {
      // Sequence elements become properties through getProperty, which resolves references and
      // collection wrappers.
      XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
      List<XmlSchemaSequenceMember> members = sequence.getItems();
      if (members != null) {
        for (XmlSchemaSequenceMember member : members) {
          if (member instanceof XmlSchemaElement) {
            // add member as property
            properties.add(getProperty((XmlSchemaElement) member));
          }
          if (member instanceof XmlSchemaAny) {
            // A wildcard becomes one optional property named "any", typed as xs:anyType.
            XmlSchemaType type = schemas.getType(new QName("http://www.w3.org/2001/XMLSchema", "anyType"));
            PropertyModel prop = new PropertyModel("any", new TypeModel(type,
                schemas));
            prop.setRequired(false);
            properties.add(prop);
            // TODO we don't know the name and namespace of the element in this
            // "any"
          }
        }
      }
    }
    // add simple elements from all
    if (particle instanceof XmlSchemaAll) {
      // Members of an all group are wrapped as they are: no reference resolution, no collection
      // flag and no occurrence override.
      XmlSchemaAll all = (XmlSchemaAll) particle;
      List<XmlSchemaAllMember> members = all.getItems();
      if (members != null) {
        for (XmlSchemaAllMember member : members) {
          if (member instanceof XmlSchemaElement) {
            XmlSchemaElement element = (XmlSchemaElement) member;
            properties.add(new PropertyModel(element.getName(), new TypeModel(
                element, schemas)));
            // TODO minOccurs ?
          }
        }
      }
    }
    // TODO for choice
  }

  /**
   * Wrap XmlSchemaElement to a PropertyModel.
   * 
   * @param original
   */
  protected PropertyModel getProperty(XmlSchemaElement original) {
    // An element without an inline type is treated as a reference and replaced by its target when
    // one is present.
    XmlSchemaElement element = original;
    if (original.getSchemaType() == null) {
      XmlSchemaRef<XmlSchemaElement> ref = original.getRef();
      if (ref != null) {
        element = ref.getTarget();
      }
    }
    // An anonymous complex type whose sequence holds exactly one unbounded element is a wrapper.
    // For example, items containing item with maxOccurs unbounded becomes a collection property
    // named "items" whose model is item.
    if (element.getSchemaType() != null
        && element.getSchemaType().getName() == null) {
      if (element.getSchemaType() instanceof XmlSchemaComplexType) {
        XmlSchemaComplexType complex = (XmlSchemaComplexType) element.getSchemaType();
        XmlSchemaParticle particle = complex.getParticle();
        if (particle != null) {
          if (particle instanceof XmlSchemaSequence) {
            XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
            List<XmlSchemaSequenceMember> members = sequence.getItems();
            if (members != null && members.size() == 1) {
              XmlSchemaSequenceMember member = members.get(0);
              if (member instanceof XmlSchemaElement) {
                XmlSchemaElement child = (XmlSchemaElement) member;
                if (child.getMaxOccurs() == Long.MAX_VALUE) {
                  element = child;
                  if (element.getSchemaType() == null) {
                    XmlSchemaRef<XmlSchemaElement> ref = element.getRef();
                    if (ref != null) {
                      element = ref.getTarget();
                    }
                  }
                  TypeModel model = new TypeModel(element, schemas);
                  model.setCollection(true);
                  // The property keeps the outer element's name, not the name of the wrapped
                  // child.
                  String name = original.getName();
                  if (original.getSchemaType() == null
                      && original.getRef() != null) {
                    // A referencing element carries no name of its own, so the name of the
                    // referenced target is used.
                    name = original.getRef().getTarget().getName();
                  }
                  return new PropertyModel(name, model);
                }
              }
            }
          } else {
            log.trace("Particle [" + element.getName() + "] type ["
                + particle + "]");
          }
        }
      } else {
        log.trace("Element [" + element.getName() + "] type ["
            + element.getSchemaType() + "]");
      }
    }
    // This is the plain case. The collection flag comes from the original element's maxOccurs,
    // because a reference's target is global and its own maxOccurs is not the one used here.
    TypeModel model = new TypeModel(element, schemas);
    model.setCollection(original.getMaxOccurs() == Long.MAX_VALUE);
    return new PropertyModel(element.getName(), model);
  }

  /**
   * Get only complex properties of this type (their classes).
   */
  protected Set<TypeModel> getComplexProperties(TypeModel type) {
    return getComplexProperties(type, new HashSet<TypeModel>());
  }

  /**
   * Recurrent method of getComplexProperties().
   * 
   * @param type
   * @param types
   */
  protected Set<TypeModel> getComplexProperties(TypeModel type,
      Set<TypeModel> types) {
    // The visited set stops recursion on types that refer to each other. Membership depends on
    // equals, so types with the same name are visited once.
    PropertyModel[] props = type.getProperties();
    if (props != null) {
      for (PropertyModel prop : props) {
        TypeModel model = prop.getType();
        if (!model.isPrimitive() && !types.contains(model)) {
          types.add(model);
          getComplexProperties(model, types);
        }
      }
    }
    return types;
  }

  /**
   * Get all complex properties of this type (as a model classes). It doesn't
   * incude the primitives and simple properties. If the type created form
   * element method will return related model.
   */
  public TypeModel[] getRelatedTypes() {
    // Computed once and cached. A property whose type has this model's name is included as well.
    if (related == null) {
      related = getComplexProperties(this);
    }
    return related.toArray(new TypeModel[related.size()]);
  }

  /**
   * Return all reltaed (complex type properties) and the type itself.
   */
  public TypeModel[] getAllRelatedTypes() {
    // This call fills the related cache before the field is read below.
    getRelatedTypes();
    List<TypeModel> result = new ArrayList<TypeModel>();
    // The type itself always comes first in the result.
    result.add(this);
    result.addAll(related);
    return result.toArray(new TypeModel[result.size()]);
  }

  /**
   * Kept consistent with equals: models are keyed by name only. An unnamed model falls back to
   * identity.
   */
  @Override
  public int hashCode() {
    String name = getName();
    if (name != null) {
      return name.hashCode();
    } else {
      return super.hashCode();
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Equality ignores namespace, occurrence bounds and the collection flag. Two unnamed models
    // are never equal.
    if (obj instanceof TypeModel) {
      String name1 = getName();
      String name2 = ((TypeModel) obj).getName();
      return name1 != null && name2 != null && name1.equals(name2);
    } else {
      return super.equals(obj);
    }
  }

  @Override
  public String toString() {
    if (type != null) {
      return type.toString();
    } else if (element != null) {
      return element.toString();
    }
    return super.toString();
  }
}
