package br.com.nordenia.androidframework.dominio;

/**
 * Base of the persisted entities: two entities are equal when their ids are.
 */
public abstract class GenericEntity<ID> {

    private ID id;

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ID other = ((GenericEntity<ID>) o).id;
        return id != null ? id.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
