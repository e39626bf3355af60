// The floor plan page's script. The app calls FloorPlan.setData, setHall, windowFit,
// standHighlight and standsHighlight; the page answers through the app's "Android" interface:
// onPageLoaded(), onFinishLoadInfo("<hall id>"), tapByHall("hall_<id>") and tapByStand("<sector id>").
var FloorPlan = (function () {
    var SVG = "http://www.w3.org/2000/svg";
    var data = {};
    var hallId = null;
    var highlighted = {};

    function android() {
        return window.Android || null;
    }

    // [["40","40"],["200","40"],...] as "40,40 200,40 ..."
    function pointsOf(coords) {
        var out = [];
        for (var i = 0; i < (coords || []).length; i++) {
            out.push(parseFloat(coords[i][0]) + "," + parseFloat(coords[i][1]));
        }
        return out.join(" ");
    }

    function centreOf(coords) {
        var x = 0, y = 0, n = (coords || []).length;
        for (var i = 0; i < n; i++) {
            x += parseFloat(coords[i][0]);
            y += parseFloat(coords[i][1]);
        }
        return n ? [x / n, y / n] : [0, 0];
    }

    // The outlines' extent, the drawing's size when the image can't be had
    function extentOf(shapes) {
        var w = 1, h = 1;
        for (var i = 0; i < shapes.length; i++) {
            var c = shapes[i].coords || [];
            for (var j = 0; j < c.length; j++) {
                w = Math.max(w, parseFloat(c[j][0]));
                h = Math.max(h, parseFloat(c[j][1]));
            }
        }
        return [w, h];
    }

    // The floor's halls (view 0) or a hall's sectors, each as {id, name, coords, kind}
    function shapesOf(id) {
        var shapes = [];
        if (id == 0) {
            for (var key in data) {
                var hall = data[key];
                if (hall && hall.id != 0 && hall.points) {
                    shapes.push({id: hall.id, name: hall.name, coords: hall.points, kind: "hall"});
                }
            }
        } else {
            var sectors = (data["hall_" + id] || {}).sectors || {};
            for (var s in sectors) {
                shapes.push({id: sectors[s].id, name: sectors[s].name, coords: sectors[s].coords, kind: "sector"});
            }
        }
        return shapes;
    }

    function tap(shape) {
        var a = android();
        if (!a) return;
        if (shape.kind == "hall") a.tapByHall("hall_" + shape.id);
        else a.tapByStand(String(shape.id));
    }

    function draw(id, image, width, height) {
        if (id != hallId) return;
        var plan = document.getElementById("plan");
        while (plan.firstChild) plan.removeChild(plan.firstChild);
        plan.setAttribute("viewBox", "0 0 " + width + " " + height);
        if (image) {
            var img = document.createElementNS(SVG, "image");
            img.setAttribute("href", image);
            img.setAttribute("width", width);
            img.setAttribute("height", height);
            plan.appendChild(img);
        }
        var shapes = shapesOf(id);
        for (var i = 0; i < shapes.length; i++) {
            (function (shape) {
                var polygon = document.createElementNS(SVG, "polygon");
                polygon.setAttribute("points", pointsOf(shape.coords));
                polygon.setAttribute("class", shape.kind + (shape.kind == "sector" && highlighted[shape.id] ? " highlight" : ""));
                polygon.setAttribute("id", shape.kind + "_" + shape.id);
                polygon.addEventListener("click", function () { tap(shape); });
                plan.appendChild(polygon);
                var centre = centreOf(shape.coords);
                var label = document.createElementNS(SVG, "text");
                label.setAttribute("x", centre[0]);
                label.setAttribute("y", centre[1]);
                label.setAttribute("text-anchor", "middle");
                label.textContent = shape.name || "";
                plan.appendChild(label);
            })(shapes[i]);
        }
        var a = android();
        if (a) a.onFinishLoadInfo(String(id));
    }

    function refreshHighlights() {
        var polygons = document.querySelectorAll("polygon.sector");
        for (var i = 0; i < polygons.length; i++) {
            var id = polygons[i].id.substring("sector_".length);
            polygons[i].setAttribute("class", "sector" + (highlighted[id] ? " highlight" : ""));
        }
    }

    return {
        setData: function (value) {
            data = value || {};
        },

        // Draws the image at its own size, or the outlines alone when it doesn't load
        setHall: function (id) {
            hallId = id;
            var hall = data["hall_" + id] || {};
            var extent = extentOf(shapesOf(id));
            if (!hall.image) {
                draw(id, null, extent[0], extent[1]);
                return;
            }
            var img = new Image();
            img.onload = function () { draw(id, hall.image, img.naturalWidth, img.naturalHeight); };
            img.onerror = function () { draw(id, null, extent[0], extent[1]); };
            img.src = hall.image;
        },

        windowFit: function () {
            var plan = document.getElementById("plan");
            plan.style.width = window.innerWidth + "px";
            plan.style.height = window.innerHeight + "px";
        },

        standHighlight: function (sectorId) {
            highlighted[sectorId] = true;
            refreshHighlights();
        },

        standsHighlight: function (sectorIds) {
            highlighted = {};
            for (var i = 0; i < (sectorIds || []).length; i++) highlighted[sectorIds[i]] = true;
            refreshHighlights();
        }
    };
})();

window.addEventListener("load", function () {
    if (window.Android) window.Android.onPageLoaded();
});
