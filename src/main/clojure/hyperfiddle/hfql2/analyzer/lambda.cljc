;; Parses fn, clojure.core/fn and fn* forms into namespaced maps holding the fn symbol, an optional
;; name and a vector of arities, each with a parameter vector and a body. lambda?, sharp-lambda?,
;; anonymous?, variadic? and find-arities-with-parameter take a raw form and run it through
;; parse-lambda first, while arity, arities and parameters read an already parsed map. Regexes on
;; symbol names tell apart generated symbols, including the p1__N# and rest__N# parameters that #()
;; expands to.
(ns hyperfiddle.hfql2.analyzer.lambda
  (:require
   [hyperfiddle.rcf :refer [tests]]
   [clojure.spec.alpha :as s]))

(s/def ::fn-sym #{'clojure.core/fn 'fn 'fn*})
(s/def ::name   (s/nilable symbol?))

(s/def ::parameters (s/coll-of simple-symbol? :kind vector?))
(s/def ::body       (s/nilable seq?))

(s/def ::arity   (s/keys :req [::parameters ::body]))
(s/def ::arities (s/coll-of ::arity :kind vector?))

;; These specs describe the map parse-lambda returns, not the raw form, and parse-lambda's :post
;; checks its output against ::lambda.
(s/def ::lambda  (s/keys :req [::fn-sym ::name ::arities]))

(tests
  (s/valid? ::lambda '[fn     ()])               := false
  (s/valid? ::lambda '(fn))                      := false
  (s/valid? ::lambda '(fn []))                   := false
  (s/valid? ::lambda '(fn () (line)))            := false
  (s/valid? ::lambda '(fn ([])))                 := false
  (s/valid? ::lambda '(clojure.core/fn [x]))     := false
  (s/valid? ::lambda '(def x (fn [])))           := false
  (s/valid? ::lambda '(fn [x]))                  := false
  )

;; parse-arity is kept in a let around the defn so it is built once, outside the function's body.
(let [parse-arity (fn [[parameters & body]] {::parameters parameters ::body body})]
  (defn- parse-lambda [form]
    {:post [(s/valid? ::lambda %)]}
    ;; A symbol in second position is the fn's name; anything else is the first arity and is put
    ;; back. For '(fn f ([]) ([x])) this gives name f and arities (([]) ([x])).
    (let [[fn-sym ?name & arities] form
          [?name, arities] (if (symbol? ?name)
                             [?name, arities]
                             [nil,   (cons ?name arities)])
          arities (if (seq? (first arities))
                    (mapv parse-arity arities)
                    (vector (parse-arity arities)))]
      {::fn-sym fn-sym ::name ?name ::arities arities})))

(defn- parsed-lambda? [x]
  (s/valid? ::lambda x))

(defn- arity? [x]
  (s/valid? ::arity x))

(def arities ::arities)

;; Passing nil as nth's default means an index past the last arity returns nil instead of throwing.
(defn arity [index lambda]
  (nth (arities lambda) index nil))

(def parameters ::parameters)

(tests
  "lambda parsing"
  (parse-lambda '(fn []) )         := #::{:fn-sym 'fn :name nil :arities [#::{:parameters [], :body ()}]}
  (parse-lambda '(fn [] :body))    := #::{:fn-sym 'fn :name nil :arities [#::{:parameters [], :body '(:body)}]}
  (parse-lambda '(fn ([]) ([x])))  := #::{:fn-sym 'fn :name nil :arities [#::{:parameters [], :body ()}, #::{:parameters '[x], :body ()}]}
  (parse-lambda '(fn f ([]) ([x]))):= #::{:fn-sym 'fn :name 'f :arities [#::{:parameters [], :body ()}, #::{:parameters '[x], :body ()}]})

(defn- gensymed-by-clojure-reader? [?symbol]
  {:post [(boolean? %)]}
  (and (symbol? ?symbol)
    (or
      ;; The first pattern matches a name ending in two underscores, digits and __auto__. The
      ;; second matches a name ending in digits, optionally followed by #.
      (some? (re-matches #"^.*__\d+__auto__$" (name ?symbol)))
      (some? (re-matches #"^.*\d+#?$" (name ?symbol))))))

;; The declare is needed because gensymed-by-syntax-quote? calls this function before its defn.
(declare gensymed-from-sharp-lambda?)
(defn- gensymed-by-syntax-quote? [x] {:post [(boolean? %)]}
  ;; syntax-quote adds a suffix, made of two underscores, a number and "__auto__"
  (and (gensymed-by-clojure-reader? x)
       (not (gensymed-from-sharp-lambda? x))))

(tests
  (gensymed-by-clojure-reader? '__symbolic-identity-fn__) := false
  (gensymed-by-clojure-reader? 'x__0__auto__) := true
  (gensymed-by-clojure-reader? 'x__1234__auto__) := true
  (gensymed-by-clojure-reader? 'x_1234__auto__) := false
  (gensymed-by-clojure-reader? 'x__12__auto_) := false

  (gensymed-by-clojure-reader? (gensym 'x)) := true
  (gensymed-by-clojure-reader? (gensym)) := true    ;G__123

  ;;      read ::: identity
  ;;   analyze ::: #(identity %)
  ;; macroexpand ::: (fn* [p1__19065#] (identity p1__19065#))
  (gensymed-by-clojure-reader? 'p1__19065#) := true
  )

(defn lambda? [form] {:post [(boolean? %)]}
  ;; Only seqs headed by a fn symbol reach parse-lambda. Its :post assertion rejects any such seq
  ;; whose shape does not fit ::lambda.
  (if-not (and (seq? form) (s/valid? ::fn-sym (first form)))
    false ; fail fast
    (let [lambda (parse-lambda form)]
      (and ('#{clojure.core/fn fn fn*} (::fn-sym lambda))
           (not (zero? (count (arities lambda))))))))

(defn- gensymed-from-sharp-lambda? [x] {:post [(boolean? %)]}
  (and (gensymed-by-clojure-reader? x)
       ;; #() names its parameters p<n>__ or rest__ followed by a number and #.
       (some? (re-matches #"^(p\d+|rest)__.*$" (name x)))))

(defn- sharp-lambda? [form] {:post [(boolean? %)]}
  ;; #(identity %)
  ;;  (fn* [p1__123#] (identity p1__123#))
  (and (lambda? form)
       (let [lambda (parse-lambda form)]
         (and (= 'fn* (::fn-sym lambda))
              (= 1 (count (arities lambda)))
              (every? gensymed-from-sharp-lambda?
                ;; The & of a variadic #() is dropped first because it is not a gensym, e.g.
                ;; [p1__1# & rest__2#].
                (remove '#{&} (parameters (arity 0 lambda))))))))

(tests
  (sharp-lambda? '#(identity %))      := true
  (sharp-lambda? '(fn* ([x] x)))      := false
  (lambda? '(inc 1))                  := false
  (sharp-lambda? '(def x (fn [])))    := false
  (macroexpand   '#(identity %))      := '(fn* [p1__23311#] (identity p1__23311#))
  (sharp-lambda? (macroexpand '#(identity %)))        := true
  (sharp-lambda? (macroexpand '#(% %2)))              := true
  (sharp-lambda? (macroexpand '#(do [%& %2 %&])))    := true
  (sharp-lambda? (macroexpand '#(do [% %& %2 %3])))   := true
  (sharp-lambda? (macroexpand '#(do [%& %])))         := true
  (macroexpand   '#(do [% %& %2 %3]))                 := '(fn* [p1__23312# p2__23314# p3__23315# & rest__23313#] (do [p1__23312# rest__23313# p2__23314# p3__23315#]))
  )

(defn- anonymous? [lambda-form]
  (-> lambda-form parse-lambda ::name nil?))

(defn- largest-arity [lambda] {:pre [(parsed-lambda? lambda)]
                               :post [(or (nil? %) (arity? %))]}
  ;; Arities are ranked by parameter count, with & counted, so ([x]) ([x y]) gives [x y]. sort-by
  ;; is stable, so among tied counts the later arity wins. No arities gives nil.
  (->> lambda arities (sort-by (comp count parameters)) last))

;; This yields the second-to-last element, or nil for vectors of fewer than two.
(def ^:private penultimate (comp last butlast))

(defn- variadic? [lambda-form] {:pre [(lambda? lambda-form)]
                                :post [(boolean? %)]}
  ;; Only the largest arity is checked. For [x & xs] the penultimate element is &, so the result is
  ;; true.
  (->> lambda-form parse-lambda largest-arity parameters penultimate (= '&)))

(defn- find-arities-with-parameter* [lambda parameter] {:pre [(parsed-lambda? lambda)]
                                                        :post [(every? arity? %)]}
  ;; & is removed from each parameter set, so searching for & itself matches no arity.
  (filter #(contains? (disj (-> % parameters set) '&) parameter) (arities lambda)))

(defn- find-arities-with-parameter [lambda-form symbolic-parameter]
  (find-arities-with-parameter* (parse-lambda lambda-form) symbolic-parameter))

(defn- has-parameter? [lambda-form parameter] {:pre [(symbol? parameter)]
                                               :post [(boolean? %)]}
  ;; True when at least one arity lists the parameter.
  (not (empty? (find-arities-with-parameter lambda-form parameter))))

(tests
  (anonymous? '(fn foo [])) := false
  (anonymous? '(fn [])) := true
  (anonymous? '(clojure.core/fn [])) := true
  )

(tests
  "variadic"
  (variadic? '(fn [x])) := false
  (variadic? '(fn [& xs])) := true
  (variadic? '(fn [x & xs])) := true)

(tests
  "find arities with parameter"
  (count (find-arities-with-parameter '(fn [x]) 'x))       := 1
  (find-arities-with-parameter '(fn [x]) 'y)               := nil
  (count (find-arities-with-parameter '(fn [& xs]) 'xs))   := 1
  (count (find-arities-with-parameter '(fn [x & xs]) 'xs)) := 1
  (find-arities-with-parameter '(fn []) '&)                := nil
  )
