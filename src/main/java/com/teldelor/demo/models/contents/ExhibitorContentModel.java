/*
 * Holds one row of an exhibitor detail list: a ContentType tag and at most one of exhibitor,
 * product or content, with the rest null. The payload constructors set the matching type, and the
 * ContentType constructor makes a row with no payload, such as a header.
 */
package com.teldelor.demo.models.contents;

import com.teldelor.demo.R;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Product;

public class ExhibitorContentModel {
    final public ContentType cType;
    final public Exhibitor exhibitor;
    final public Product product;
    final public Content content;

    public ExhibitorContentModel(ContentType cType) {
        this.cType = cType;
        exhibitor = null;
        product = null;
        content = null;
    }

    public ExhibitorContentModel(Exhibitor exhibitor) {
        cType = ContentType.Info;
        this.exhibitor = exhibitor;
        this.product = null;
        this.content = null;
    }

    public ExhibitorContentModel(Product product) {
        cType = ContentType.Products;
        this.exhibitor = null;
        this.product = product;
        this.content = null;
    }

    public ExhibitorContentModel(Content content) {
        cType = ContentType.Content;
        this.exhibitor = null;
        this.product = null;
        this.content = content;
    }

    /**
     * Only the Header constants have a title string resource; Info, Products and Content get
     * titleId 0.
     */
    public enum ContentType {
        HeaderInfo(R.string.info),
        HeaderProducts(R.string.products),
        HeaderContent(R.string.content),
        Info,
        Products,
        Content;

        int titleId;

        ContentType(int titleId) {
            this.titleId = titleId;
        }

        ContentType() {
            this.titleId = 0;
        }

        public int getTitleId() {
            return titleId;
        }
    }
}
